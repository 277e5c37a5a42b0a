/*
 * Shows the signed-in account: its ID, either the account name or, for a guest token, an upgrade
 * button, and a profile picture loaded in the background. The token is read from YogrtSdk when the
 * view is built and again whenever the registered token listener reports a change; both paths
 * style the name the same way and reload the avatar. The loaded avatar sits in a static field read
 * through getUserImage, while each instance tracks the bitmap it shows and recycles only that one.
 * Buttons open recharge history, the upgrade flow or a prefilled support email, or log out of both
 * YogrtSdk and Facebook.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.FileUtils;
import com.quadara.yogrt.android.widget.CircleBitmapDrawable;
import com.quadara.yogrt.android.widget.CircleColorDrawable;
import com.quadara.yogrt.android.widget.CustomTextView;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

public final class UserInfoFragment extends Fragment implements View.OnClickListener {

    private TextView mTitle;
    private ImageView mImageAvatar;
    private CustomTextView mTxtName;
    private StateListDrawable mLoginDrawable;
    /**
     * The running avatar load; it is cancelled before a new one starts and when the view goes
     * away.
     */
    private AsyncTask mAsyncTask;
    private String mGameName;

    /**
     * Shared by all instances and returned by getUserImage; it holds whichever avatar loaded last.
     */
    private static Bitmap mAvatarBitmap;
    /**
     * The bitmap that this instance's view shows; only that one is recycled here, since another
     * instance may show the shared one.
     */
    private Bitmap mShownBitmap;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("game_name", mGameName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        AccessToken token = YogrtSdk.getToken();
        // With no token there is nothing to show, so the host activity is closed and no view is
        // returned.
        if (token == null) {
            getActivity().finish();
            return null;
        }
        // The game name comes from saved state or, on first creation, from optional arguments; it
        // is used only in the support email.
        if (savedInstanceState != null) {
            mGameName = savedInstanceState.getString("game_name");
        } else {
            if (getArguments() != null) {
                mGameName = getArguments().getString("game_name");
            }
        }
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        view.findViewById(R.id.logout).setOnClickListener(this);
        mTitle = (TextView) view.findViewById(R.id.txt_title);
        mImageAvatar = (ImageView) view.findViewById(R.id.image_avatar);
        mTxtName = (CustomTextView) view.findViewById(R.id.txt_name);
        Drawable nextNormalDrawable = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary);
        Drawable nextClickDrawable = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark);
        Drawable nextEnableDrawable = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7, R.dimen.padding_1dp, 0);
        // The first matching state wins, so disabled comes first and the empty set, which matches
        // everything, comes last.
        mLoginDrawable = new StateListDrawable();
        mLoginDrawable.addState(new int[]{-android.R.attr.state_enabled}, nextEnableDrawable);
        mLoginDrawable.addState(new int[]{android.R.attr.state_pressed}, nextClickDrawable);
        mLoginDrawable.addState(new int[]{}, nextNormalDrawable);

        // A guest token gets a clickable upgrade button with the state background and the guest
        // icon. Any other token shows the name in orange, with no background and disabled so it
        // takes no clicks, over a grey circle, and then loads the avatar.
        if ("GUEST".equals(token.getType())) {
            mTxtName.setOnClickListener(this);
            mTxtName.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTxtName.setBackground(mLoginDrawable);
            } else {
                mTxtName.setBackgroundDrawable(mLoginDrawable);
            }
            mTxtName.setText(getResources().getString(R.string.upgrade));
            mTxtName.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mImageAvatar.setImageResource(R.mipmap.icon_gust_profile);
        } else {
            mTxtName.setBackgroundResource(0);
            mTxtName.setEnabled(false);
            mTxtName.setText(token.getName());
            mTxtName.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mImageAvatar.setBackground(new CircleColorDrawable(ContextCompat.getColor(getContext(),R.color.grey_d7)));
            }else {
                mImageAvatar.setBackgroundDrawable(new CircleColorDrawable(ContextCompat.getColor(getContext(),R.color.grey_d7)));
            }
            updateAvatar();
        }
        mTitle.setText("ID: " + YogrtSdk.getToken().getUid());
        // Registered on each view creation and removed in onDestroy.
        YogrtSdk.registTokenListener(mCallback);
        view.findViewById(R.id.btn_choose_history).setOnClickListener(this);
        view.findViewById(R.id.btn_choose_phone).setOnClickListener(this);
        return view;
    }

    public static Bitmap getUserImage() {
        return mAvatarBitmap;
    }

    @Override
    public void onDestroyView() {
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            // With cancel(false) a running load may finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so the result never reaches the view.
            mAsyncTask.cancel(false);
        }
        // Recycled only if this instance shows it; if another instance loaded the shared bitmap
        // later, it is left alone.
        if (mAvatarBitmap != null && mAvatarBitmap == mShownBitmap) {
            mAvatarBitmap.recycle();
            mAvatarBitmap = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        YogrtSdk.unregistTokenListener(mCallback);
        mAsyncTask = null;
        super.onDestroy();
    }

    private YogrtSdk.IYogrtAccessTokenChangeCallback mCallback = new YogrtSdk
            .IYogrtAccessTokenChangeCallback() {
        @Override
        public void change(final AccessToken accessToken) {
            // A null token or a call after detach is ignored; the UI changes go through
            // runOnUiThread so they run on the main thread.
            if (accessToken == null) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTxtName.setText(accessToken.getName());
                    // The same split as onCreateView, except that a guest sees a LOGIN label and
                    // the avatar reloads for every token type.
                    if ("GUEST".equals(accessToken.getType())) {
                        mTxtName.setOnClickListener(UserInfoFragment.this);
                        mTxtName.setEnabled(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mTxtName.setBackground(mLoginDrawable);
                        } else {
                            mTxtName.setBackgroundDrawable(mLoginDrawable);
                        }
                        mTxtName.setText("LOGIN");
                        mTxtName.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    } else {
                        mTxtName.setBackgroundResource(0);
                        mTxtName.setEnabled(false);
                        mTxtName.setText(accessToken.getName());
                        mTxtName.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                    }
                    updateAvatar();
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each navigation passes this fragment's own arguments on to the next fragment.
        if (id == R.id.btn_choose_history) {
            FragmentSwitcher.addFragment(getActivity(), RechargeHistoryFragment.class, this,
                    getArguments());
        } else if(id == R.id.txt_name){
            // The upgrade path both opens HomeFragment and asks YogrtSdk to start the upgrade with
            // the tapped view.
            FragmentSwitcher.addFragment(getActivity(), HomeFragment.class, this,
                    getArguments());
            YogrtSdk.requestUpGrade(v);
        } else if (id == R.id.btn_choose_phone) {
            try {
                // The email body lists the game, SDK version, and the current token's UID, name
                // and type; message/rfc822 marks the intent as an email. Any exception, such as no
                // app to handle it, is caught and printed.
                Intent data = new Intent(Intent.ACTION_SEND);
                data.setType("message/rfc822");
                data.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                String content = "Game : " + mGameName + "\n";
                content = content + "SDK Version : " + "2.0.6.8" + "\n";
                content = content + "UID : " + YogrtSdk.getToken().getUid() + "\n";
                content = content + "Name : " + YogrtSdk.getToken().getName() + "\n";
                content = content + "Type : " + YogrtSdk.getToken().getType() + "\n";
                data.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.logout) {
            // Logs out of YogrtSdk, then initializes the Facebook SDK and, once it is ready, logs
            // out of Facebook and closes the activity.
            YogrtSdk.requestLogOut(getActivity());
            FacebookSdk.sdkInitialize(getActivity(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    LoginManager.getInstance().logOut();
                    getActivity().finish();
                }
            });
        }
    }

    private void updateAvatar() {
        // Any earlier load is cancelled so only the latest result reaches the view.
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(false);
        }
        mAsyncTask = new AsyncTask<Object, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                // Runs off the main thread and loads the current token's profile picture through
                // FileUtils; it returns null when detached or without a token.
                Bitmap bitmap = null;
                AccessToken token = YogrtSdk.getToken();
                if (getActivity() != null && token != null) {
                    String url = token.getProfileUrl();
                    bitmap = FileUtils.getBitmap(getActivity(), url);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (getActivity() != null) {
                    // The old bitmap is detached from the view before it is recycled, so the view
                    // never draws a recycled bitmap; one that another instance shows is kept.
                    if (mAvatarBitmap != null && !mAvatarBitmap.isRecycled() && mAvatarBitmap == mShownBitmap) {
                        mImageAvatar.setImageBitmap(null);
                        mAvatarBitmap.recycle();
                    }
                    // A null result leaves the view as it is, unless the old bitmap was just
                    // cleared above.
                    mAvatarBitmap = bitmap;
                    mShownBitmap = bitmap;
                    if (bitmap != null) {
                        mImageAvatar.setImageDrawable(new CircleBitmapDrawable(mAvatarBitmap, 0));
                    }
                } else {
                    // When detached, nothing will show the new bitmap, so it is recycled at once.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        };
        mAsyncTask.execute();
    }

}
