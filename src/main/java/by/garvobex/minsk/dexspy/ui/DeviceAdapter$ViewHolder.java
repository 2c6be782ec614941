package by.garvobex.minsk.dexspy.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cranems.vmdexspy.R;

class DeviceAdapter$ViewHolder
{

    public DeviceAdapter$ViewHolder(View view)
    {
        ButterKnife.inject(this, view);
    }

    /**
     * Shows s, and flag toggles the image between VISIBLE (0) and INVISIBLE (4), so the row keeps
     * its space.
     */
    public void bind(String s, boolean flag)
    {
        mTextView.setText(s);
        mImageView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    @InjectView(R.id.textView)
    TextView mTextView;

    @InjectView(R.id.imageView)
    ImageView mImageView;
}
