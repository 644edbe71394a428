// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2): a small working replacement written from this app's calls.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

/**
 * Asks for runtime permissions through a headless fragment added to the activity (or to the
 * fragment's child fragments) and emits one Permission per name, in the order asked. Names
 * already granted are answered at once; the rest are requested together and answered when the
 * system reports the result.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final RxPermissionsFragment mFragment;

    public RxPermissions(FragmentActivity activity) {
        mFragment = getFragment(activity.getSupportFragmentManager());
    }

    public RxPermissions(Fragment fragment) {
        mFragment = getFragment(fragment.getChildFragmentManager());
    }

    private static RxPermissionsFragment getFragment(FragmentManager manager) {
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * The system request is made during this call, not on subscribe as in the library, and an
     * empty list completes at once instead of throwing.
     */
    public Observable<Permission> requestEach(String... permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> toRequest = new ArrayList<>();
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(mFragment.requireContext(), name) == PackageManager.PERMISSION_GRANTED) {
                answers.add(Observable.just(new Permission(name, true, false)));
                continue;
            }
            ReplaySubject<Permission> subject = mFragment.getSubject(name);
            if (subject == null) {
                subject = ReplaySubject.create();
                mFragment.setSubject(name, subject);
                toRequest.add(name);
            }
            answers.add(subject);
        }
        if (!toRequest.isEmpty()) {
            mFragment.requestPermissions(toRequest.toArray(new String[0]));
        }
        return Observable.concat(answers);
    }
}
