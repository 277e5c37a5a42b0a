/*
 * Collects the profile for a phone-number sign-up (photo, name, password, gender and birth date),
 * checks it, and sends a registration request that carries the photo as JPEG bytes. When
 * registration succeeds, the fragment logs in straight away with the same phone, country code and
 * password. The phone, country, security and verification codes are read in onCreateView, either
 * from saved state or from the fragment arguments. The request objects are created there and their
 * callbacks registered; onDestroy unregisters them and recycles the avatar thumbnail. A successful
 * login goes to the inherited onLoginSuccess, and a failed one is posted to mHandler as
 * MSG_LOGIN_FAIL.
 */
package com.quadara.yogrt.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.request.RegisterUserRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.FileUtils;
import com.quadara.yogrt.android.utils.TimestampUtils;
import com.quadara.yogrt.android.utils.ToastUtils;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CircleBitmapDrawable;
import com.quadara.yogrt.android.widget.CustomBirthDateDatePicker;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;
import com.quadara.yogrt.android.widget.CustomTextView;
import com.quadara.yogrt.commons.constant.Client;
import com.quadara.yogrt.commons.constant.Gender;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.Register;

import java.util.Calendar;
import java.util.Date;

public class RegisterProfileFragment extends BaseLoginFragment implements View.OnClickListener {
	private CustomTextView mTxtMale;
	private CustomTextView mTxtFemale;
	private CustomTextView mTxtBirthDate;
	private CustomButton2View mBtnNext;
	private View mLineMale;
	private View mLineFemale;
	private CustomEditText mEditName;
	private CustomEditText mEditPassword;
	private ImageView mImgShowPwd;
	private ImageView  mAvatarImage;
	private View mChoosePhoto;
	/**
	 * True while the password is shown as plain text; each tap on img_pwd flips it.
	 */
	private boolean isShowPwd;
	/**
	 * Starts true because initView calls clickMale, and it is sent as Gender.MALE or
	 * Gender.FEMALE.
	 */
	private boolean isMale;
	private RegisterUserRequest mRegisterUserReq;
	private LoginRequest mLoginRequest;

	/**
	 * The birth date fields seed the date picker and build the request. mMonth is zero-based like
	 * Calendar.MONTH, which is why one is added when formatting.
	 */
	private int mYear;
	private int mMonth;
	private int mDayOfMonth;
	private Register.Request mRegisterUserData;
	/**
	 * Taken from the arguments or saved state; mSecurityCode is sent as the reference code and
	 * this one as the verification code.
	 */
	public String mVerificationCode;
	public String mSecurityCode;
	private View mWaitView;
	private String mPhone;
	private String mCountry;
	/**
	 * The picked photo. A null value means no photo yet, which checkNext rejects; it is saved
	 * under "fileuri" so it survives recreation.
	 */
	private Uri mFileUri;
	/**
	 * Current thumbnail shown in the avatar view; it is recycled when replaced and in onDestroy.
	 */
	private Bitmap mBitmap;
	private boolean exit;
	/**
	 * Sent as the invitation code; after a successful registration a non-empty value triggers
	 * FileUtils.saveReferenceCode and is then cleared.
	 */
	private String mNewReferenceCode;
	private final int PICK_PHOTO = 1000;
	private final int SELECT_BIRTH_DATE = 1001;

	@Override public void FragmentFinish() {
	}

	/**
	 * On success, registration chains straight into a login. hideLoading is not called on this
	 * path, so the wait view stays up until the login result arrives.
	 */
	private BaseRequest.Callback registerCallback = new BaseRequest.Callback() {
		@Override public void onSuccess() {
			if(!TextUtils.isEmpty(mNewReferenceCode)) {
				FileUtils.saveReferenceCode();
				mNewReferenceCode = null;
			}
			// The login request is created and registered only once, so a second success reuses it
			// rather than registering loginEmailCallback again.
			if(mLoginRequest == null) {
				mLoginRequest = new LoginRequest();
				mLoginRequest.register(loginEmailCallback);
			}
			LoginRequest.Request request = new LoginRequest.Request();
			request.userType = "MOBILE";
			request.mobileNumber = mPhone;
			request.countryCode = mCountry;
			// The password comes from the field again, so the login uses the same text that was
			// just registered.
			request.password = mEditPassword.getText().toString();
			mLoginRequest.setRequest(request, request.password);
			mLoginRequest.run();
			exit = false;
		}

		// Any registration error, whatever its code, restores the next button and shows one
		// generic message.
		@Override public void onFail(int errcode) {
			hideLoading();
			ToastUtils.show(getActivity(), getString(R.string.something_wrong));
			exit = false;
		}
	};

	private BaseRequest.Callback loginEmailCallback = new BaseRequest.Callback() {
		@Override public void onSuccess() {
			onLoginSuccess();
		}

		@Override public void onFail(int failCode) {
			hideLoading();
			// A failed login after a successful registration is passed to the base class handler
			// as MSG_LOGIN_FAIL; the loading view is hidden first.
			mHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
		}
	};

	public RegisterProfileFragment() {
	}

	/**
	 * Copies all arguments into the saved state, so onCreateView can read phone_number and the
	 * other keys from savedInstanceState alone. The photo URI is added only when one was picked.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		outState.putAll(getArguments());
		if (mFileUri != null) {
			outState.putParcelable("fileuri", mFileUri);
		}
		super.onSaveInstanceState(outState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When restoring, saved state wins, and only that path restores mFileUri, since the
		// arguments never hold it.
		if (savedInstanceState != null) {
			mPhone = savedInstanceState.getString("phone_number");
			mCountry = savedInstanceState.getString("country_code");
			mSecurityCode = savedInstanceState.getString("bundle_security_code");
			mVerificationCode = savedInstanceState.getString("phone_verificode");
			mFileUri = savedInstanceState.getParcelable("fileuri");
		} else {
			mPhone = getArguments().getString("phone_number");
			mCountry = getArguments().getString("country_code");
			mSecurityCode = getArguments().getString("bundle_security_code");
			mVerificationCode = getArguments().getString("phone_verificode");
		}
		View view = inflater.inflate(R.layout.fragment_register_profile, container, false);
		// The minimum width is the screen width minus the margin on both sides; for example, a
		// 1080 px screen with a 16 px margin gives 1048 px.
		view.setMinimumWidth(Tools.getDisplaySize(getContext()).x - getResources().getDimensionPixelSize(R.dimen.margin) * 2);
		initView(view);
		// A new register request and payload are made each time the view is created, with
		// registerCallback attached before any click can run them.
		mRegisterUserReq = new RegisterUserRequest();
		mRegisterUserData = new Register.Request();
		mRegisterUserReq.register(registerCallback);
		return view;
	}

	private void initView(View view) {
		mTxtMale = (CustomTextView) view.findViewById(R.id.txt_male);
		mTxtFemale = (CustomTextView) view.findViewById(R.id.txt_female);
		mTxtBirthDate = (CustomTextView) view.findViewById(R.id.txt_birthdate);
		mBtnNext = (CustomButton2View) view.findViewById(R.id.btn_next);
		mLineMale = view.findViewById(R.id.line_male);
		mLineFemale = view.findViewById(R.id.line_female);
		mEditName = (CustomEditText) view.findViewById(R.id.edit_name);
		mEditPassword = (CustomEditText) view.findViewById(R.id.edit_password);
		View layoutFemale = view.findViewById(R.id.layout_female);
		View layoutMale = view.findViewById(R.id.layout_male);
		mImgShowPwd = (ImageView) view.findViewById(R.id.img_pwd);
		mWaitView = view.findViewById(R.id.register_loading);
		View layoutBirthDate = view.findViewById(R.id.layout_birthdate);
		mAvatarImage = (ImageView)view.findViewById(R.id.avatar);
		mChoosePhoto = view.findViewById(R.id.choose_photo);
		mChoosePhoto.setOnClickListener(this);

		Drawable nextNormalDrawable = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary);
		Drawable nextClickDrawable = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark);
		Drawable nextEnableDrawable = DrawableColorUtil.getInstance(getContext())
				.getHalfCircleDrawable(R.color.grey_d7,R.dimen.padding_1dp,0);
		StateListDrawable nextStateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state that matches, so disabled is checked before
		// pressed and the empty set comes last as the fallback. Moving the empty set earlier would
		// hide the other two.
		nextStateListDrawable.addState(new int[]{-android.R.attr.state_enabled},nextEnableDrawable);
		nextStateListDrawable.addState(new int[]{android.R.attr.state_pressed},nextClickDrawable);
		nextStateListDrawable.addState(new int[0],nextNormalDrawable);
		Drawable chooseNormalDrawable = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary);
		Drawable chooseClickDrawable = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark);
		Drawable chooseEnableDrawable = DrawableColorUtil.getInstance(getContext())
				.getHalfCircleDrawable(R.color.grey_d7, R.dimen.padding_1dp, 0);
		StateListDrawable chooseDra = new StateListDrawable();
		chooseDra.addState(new int[]{-android.R.attr.state_enabled},chooseEnableDrawable);
		chooseDra.addState(new int[]{android.R.attr.state_pressed},chooseClickDrawable);
		chooseDra.addState(new int[0],chooseNormalDrawable);

		StateListDrawable browseStateListDrawable = new StateListDrawable();
		browseStateListDrawable.addState(new int[]{android.R.attr.state_pressed}, DrawableColorUtil.getInstance(getContext())
				.getRoundColorDrawable(R.color.primary_dark, R.dimen.margin));
		browseStateListDrawable.addState(StateSet.WILD_CARD, DrawableColorUtil.getInstance(getContext())
				.getRoundColorDrawable(R.color.primary, R.dimen.margin));



		// setBackground needs API 16; older devices use setBackgroundDrawable with the same
		// drawables.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mBtnNext.setBackground(nextStateListDrawable);
			mChoosePhoto.setBackground(chooseDra);
		}
		else {
			mBtnNext.setBackgroundDrawable(nextStateListDrawable);
			mChoosePhoto.setBackgroundDrawable(chooseDra);
		}

		// Male is selected by default, so isMale and the highlight agree before any tap.
		clickMale();
		layoutFemale.setOnClickListener(this);
		layoutMale.setOnClickListener(this);
		layoutBirthDate.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mImgShowPwd.setOnClickListener(this);

		view.findViewById(R.id.image_back)
				.setOnClickListener(this);

		// The picker opens on today's day and month, age_default_limit years back; with a limit of
		// 18 it starts 18 years before today. The birth date text stays empty until a date is
		// picked, so checkNext still demands a choice.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis()));
		mYear = c.get(Calendar.YEAR) - getResources().getInteger(R.integer.age_default_limit);
		mMonth = c.get(Calendar.MONTH);
		mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		mAvatarImage.setImageDrawable(DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7));

		// Giving the wait view a listener makes it clickable, so it takes taps while shown;
		// onClick has no branch for its id, so nothing happens.
		mWaitView.setOnClickListener(this);
	}

	/**
	 * Highlights male in the primary color and greys out female. Bounds are set by hand because
	 * setCompoundDrawables draws each icon at its existing bounds.
	 */
	private void clickMale() {
		isMale = true;
		mTxtMale.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
		Drawable male = ContextCompat.getDrawable(getContext(), R.mipmap.icon_male_active);
		male.setBounds(0, 0, male.getMinimumWidth(), male.getMinimumHeight());
		mTxtMale.setCompoundDrawables(male, null, null, null);
		mLineMale.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
		mTxtFemale.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_89));
		Drawable female = ContextCompat.getDrawable(getContext(), R.mipmap.icon_female_default);
		female.setBounds(0, 0, female.getMinimumWidth(), female.getMinimumHeight());
		mTxtFemale.setCompoundDrawables(female, null, null, null);
		mLineFemale.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_d7));
	}

	/**
	 * Mirror of clickMale: female takes the red_female highlight and male is greyed.
	 */
	private void clickFemale() {
		isMale = false;
		mTxtFemale.setTextColor(ContextCompat.getColor(getContext(), R.color.red_female));
		Drawable female = ContextCompat.getDrawable(getContext(), R.mipmap.icon_female_active);
		female.setBounds(0, 0, female.getMinimumWidth(), female.getMinimumHeight());
		mTxtFemale.setCompoundDrawables(female, null, null, null);
		mLineFemale.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_female));
		mTxtMale.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_89));
		Drawable male = ContextCompat.getDrawable(getContext(), R.mipmap.icon_male_default);
		male.setBounds(0, 0, male.getMinimumWidth(), male.getMinimumHeight());
		mTxtMale.setCompoundDrawables(male, null, null, null);
		mLineMale.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_d7));
	}

	@Override public void onClick(View v) {
		if (v.getId() == R.id.img_pwd) {
			if (isShowPwd) {
				isShowPwd = false;
				// The text appearance is set again after every input type change, so both the
				// hidden and visible modes use FontSize_M.
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mEditPassword.setTextAppearance(getContext(), R.style.FontSize_M);
				mImgShowPwd.setImageResource(R.mipmap.icon_eye_default);
			} else {
				isShowPwd = true;
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				mEditPassword.setTextAppearance(getContext(), R.style.FontSize_M);
				mImgShowPwd.setImageResource(R.mipmap.icon_eye_active);
			}
			// The cursor is moved to the end after the switch so typing carries on after the
			// existing text.
			String pwd = mEditPassword.getText().toString();
			if (!TextUtils.isEmpty(pwd)) {
				mEditPassword.setSelection(pwd.length());
			}
		} else if (v.getId() == R.id.layout_female) {
			clickFemale();
		} else if (v.getId() == R.id.layout_male) {
			clickMale();
		} else if (v.getId() == R.id.layout_birthdate) {
			// Both fields lose the keyboard before the dialog opens, so it does not cover the
			// picker.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
			// The picker takes day, month, year in that order, and its callback returns them in
			// the same order.
			CustomBirthDateDatePicker.showDialog(getContext(), mDayOfMonth, mMonth, mYear, new CustomBirthDateDatePicker.Callback() {
				@Override public void onDateSelected(int dayOfMonth, int month, int year) {
					mDayOfMonth = dayOfMonth;
					mMonth = month;
					mYear = year;
					Calendar calendar = Calendar.getInstance();
					// Calendar.set takes the zero-based month as stored; the label uses the
					// device's date format, and its being non-empty is what checkNext checks.
					calendar.set(mYear, mMonth, mDayOfMonth);
					mTxtBirthDate.setText(TimestampUtils.getDeviceDateFormat(getContext(), calendar.getTime()));
				}
			});
		} else if (v.getId() == R.id.btn_next) {
			// Nothing is sent unless checkNext passes; showLoading hides the next button, which
			// stops a second tap during the request.
			if (checkNext()) {
				showLoading();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
				// The chosen photo is read fully into bytes and sent as avatar.jpg with type
				// image/jpeg; the pickers below only offer image/jpeg.
				final TypedMedia media = new TypedMedia("image/jpeg", FileUtils.getByteFromUri(getActivity(), mFileUri), "avatar.jpg");
				mRegisterUserData.setUserType(UserType.MOBILE);
				mRegisterUserData.setVerificationCode(mVerificationCode);
				mRegisterUserData.setReferenceCode(mSecurityCode);
				mRegisterUserData.setCountryCode(mCountry);
				mRegisterUserData.setMobileNumber(mPhone);
				mRegisterUserData.setPassword(mEditPassword.getText().toString());
				mRegisterUserData.setName(mEditName.getText().toString());
				mRegisterUserData.setGender(isMale ? Gender.MALE : Gender.FEMALE);
				// The date is sent as day/month/year with no zero padding; day 7 with mMonth 0
				// gives "7/1/" followed by the year.
				mRegisterUserData.setBirthDate(mDayOfMonth+"/"+(mMonth+1)+"/"+mYear);
				mRegisterUserData.setAppClient(Client.ANDROID);
				mRegisterUserData.setAppVersion(com.quadara.yogrt.android.utils.Build.getVersion());
				mRegisterUserData.setInvitationCode(mNewReferenceCode);
				mRegisterUserReq.setRequest(mRegisterUserData, media);
				exit = true;
				mRegisterUserReq.run();
			}
		} else if(v.getId() == R.id.choose_photo) {
			// Below KitKat the picker uses ACTION_GET_CONTENT with request 101; otherwise it uses
			// ACTION_OPEN_DOCUMENT with 102, whose URIs can hold a persistable permission.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Intent intent = new Intent();
				intent.setType("image/jpeg");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 101);
			} else {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/jpeg");
				startActivityForResult(intent, 102);
			}
		}
		else if(v.getId() == R.id.image_back) {
			if(getActivity() != null)
				getActivity().onBackPressed();
		}
	}

	@Override @SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any OK result carrying data is treated as the new photo.
		if(resultCode == Activity.RESULT_OK && data != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				mFileUri = data.getData();
			} else {
				mFileUri = data.getData();
				// Only the read and write grant bits from the result are kept. Taking them as
				// persistable keeps the URI readable after the fragment is recreated from saved
				// state.
				final int takeFlags = data.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContext().getContentResolver().takePersistableUriPermission(mFileUri, takeFlags);
			}
			// The view drops the old bitmap before it is recycled, so it never draws a recycled
			// bitmap.
			mAvatarImage.setImageBitmap(null);
			if(mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			// If building the thumbnail runs out of memory, the avatar stays empty but mFileUri
			// keeps the new photo, so registration can still upload it.
			try {
				mBitmap = FileUtils.getThumbnail(getContext(),mFileUri);
				Log.e("alexr","bitmap size is "+mBitmap.getWidth()+","+mBitmap.getHeight());
				mAvatarImage.setImageDrawable(new CircleBitmapDrawable(mBitmap,0));
			} catch (OutOfMemoryError e) {
 			}
		}
	}

	/**
	 * Restores the next button and hides the wait view; every failure path calls this.
	 */
	@Override
	protected void hideLoading() {
		mBtnNext.setVisibility(View.VISIBLE);
		mWaitView.setVisibility(View.GONE);
	}

	@Override
	protected void showLoading() {
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
		// loading.
		mBtnNext.setVisibility(View.INVISIBLE);
		mWaitView.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks run in order and only the first failure shows a toast. The photo must be set, the
	 * trimmed name needs at least 3 characters (" ab " fails), a birth date must be picked, and
	 * the untrimmed password needs at least 6 characters.
	 */
	private boolean checkNext() {
		boolean isRight = false;
		if(mFileUri == null)
			Toast.makeText(getContext(), R.string.profile_image_empty, Toast.LENGTH_LONG).show();
		else if (mEditName.getText().toString().trim().length() < 3) {
			Toast.makeText(getContext(), R.string.register_name_err, Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(mTxtBirthDate.getText())) {
			Toast.makeText(getContext(), R.string.register_birth_err, Toast.LENGTH_LONG).show();
		} else if (mEditPassword.getText().length() < 6) {
			Toast.makeText(getContext(), R.string.register_pwd_err, Toast.LENGTH_LONG).show();
		} else {
			isRight = true;
		}
		return isRight;
	}

	/**
	 * Callbacks are unregistered so a late result does not reach this destroyed fragment. The
	 * image is cleared before the bitmap is recycled, as in onActivityResult.
	 */
	@Override public void onDestroy() {
		if(mRegisterUserReq != null)
			mRegisterUserReq.unregister(registerCallback);
		if(mLoginRequest != null) {
			mLoginRequest.unregister(loginEmailCallback);
		}
		mAvatarImage.setImageBitmap(null);
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		super.onDestroy();
	}
}
