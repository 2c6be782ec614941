/*
 * Binds a DeviceAdapter.ViewHolder to its row. inject finds the textView and imageView views in
 * the given source and stores them in the holder's fields, and reset sets those fields back to
 * null.
 */
package by.garvobex.minsk.dexspy.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cranems.vmdexspy.R;

public class DeviceAdapter$ViewHolder$$ViewInjector implements ButterKnife.Injector
{

    public void inject(ButterKnife.Finder paramFinder, final DeviceAdapter.ViewHolder target, Object obj)
    {
        // findRequiredView fails when the id is missing, and the field string names the field in
        // that failure message.
        target.mTextView = (TextView)paramFinder.castView((View)paramFinder.findRequiredView(obj, R.id.textView, "field 'mTextView'"), R.id.textView, "field 'mTextView'");
        target.mImageView = (ImageView)paramFinder.castView((View)paramFinder.findRequiredView(obj, R.id.imageView, "field 'mImageView'"), R.id.imageView, "field 'mImageView'");
    }

    @Override
    public void inject(ButterKnife.Finder paramFinder, Object obj, Object obj1)
    {
        // The Object overloads cast their arguments and delegate to the typed methods.
        inject(paramFinder, (DeviceAdapter.ViewHolder)obj, obj1);
    }

    @Override
    public void reset(Object obj)
    {
        reset((DeviceAdapter.ViewHolder)obj);
    }

    public void reset(DeviceAdapter.ViewHolder viewholder)
    {
        viewholder.mTextView = null;
        viewholder.mImageView = null;
    }
}
