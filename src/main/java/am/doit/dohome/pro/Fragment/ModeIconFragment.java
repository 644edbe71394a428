/*
 * Shows one mode icon that spins while the fragment is visible and opens MusicActivity for the
 * current device when tapped. onAttach keeps the host activity, and onActivityCreated reads the
 * device and builds the animator on the inherited mRootView. BaseFragment's visibility callback
 * starts and ends the spin, and onDestroyView cancels it.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.MusicActivity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ModeIconFragment extends BaseFragment implements View.OnClickListener
{
    private BaseFragmentActivity     activity;
    private BaseDevice               device;

    private ImageView                     mModeIcon;
    private ObjectAnimator                mAnimation;

    private Drawable mModeBg = null;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The context must be a BaseFragmentActivity or this cast throws.
        activity   = (BaseFragmentActivity) context;
    }

    @Override
    protected void HandleFragmentVisible(boolean IsGoingShow)
    {
        // The spin is started when the fragment shows and ended when it hides.
        if(IsGoingShow)
        {
            // The animator exists only after onActivityCreated, so visibility calls that come
            // earlier do nothing.
            if(mAnimation != null)
                mAnimation.start();
        }
        else if(mAnimation != null)
            mAnimation.end();
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling stops the endless animation before the view it rotates is torn down.
        if(mAnimation != null)
            mAnimation.cancel();
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_mode_icon, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The device is read once here, so a later change of device in the host is not seen.
        device    = activity.getDevice();
        mModeIcon = (ImageView)mRootView.findViewById(R.id.iv_mode_icon);

        mModeIcon.setOnClickListener(this);
        // One full turn per 8000 ms, repeating without end, at constant speed.
        mAnimation  = ObjectAnimator.ofFloat(mModeIcon, "rotation", 0.0f, 360.0f);

        mAnimation.setDuration(8000);
        mAnimation.setRepeatCount(-1);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_mode_icon:
                Intent intent =new Intent();
                intent.setClass(activity, MusicActivity.class);

                Bundle bundle = new Bundle();
                // The device id goes inside a nested bundle, stored under "devId" in the extra
                // "bundle".
                bundle.putString("devId", device.getDevice_id());
                intent.putExtra("bundle", bundle);
                activity.startActivity(intent);
                break;
        }
    }
}
