/*
 * Shows a dialog asking the user to permit or deny a call or SMS action, with a remember checkbox.
 * It also shows the phone number and the SMS text when they are given. Each setter stores its
 * value in a field and updates its view only if the view already exists, and onCreate applies the
 * stored values. onStart starts a per-second countdown on the deny button and holds a partial wake
 * lock until onStop. A button press or the countdown reaching zero reports DENY_BUTTON or
 * PERMIT_BUTTON to the listener and dismisses the dialog.
 */
package com.baidu.server.dp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.internal.R;

/**
 * Dialog used to dynamic permission
 *
 * {@hide}
 */
public class DynamicPermAlertDialog extends Dialog {
	
	private static final String TAG = "DynamicPermissionService";
	private static final boolean DEBUG = false;
	
	public static final int DENY_BUTTON = 0x0000;
	public static final int PERMIT_BUTTON = 0x0001;
	
	private static final int CALL_ACTION = 0x0000;
	private static final int SEND_SMS_ACTION = 0x0001;
	/**
	 * Picks the call or SMS wording of the phone-number line; only setContent(String, String)
	 * changes it, so that call must come before setPhoneNum for the wording to match.
	 */
	private int mAction = CALL_ACTION;

	private Context mContext;
	private Button mDenyBtn;
	private Button mPermitBtn;
	private CheckBox mRememberCbx;
	private TextView mContentText;
	private TextView mRememberTipsText;
	private TextView mPhoneNumInfoText;
	private TextView mSmsContentInfoText;

	private CharSequence mWarnningContent;
	private CharSequence mPhoneNum;
	private CharSequence mSmsContent;
	
	private DialogInterface.OnClickListener mClickListener;

	private int mCountdown = 20;
	/**
	 * Captured in onCreate so each countdown tick appends its suffix to the original label, not to
	 * the previous suffixed text.
	 */
	private CharSequence mDeynBtnInitialVal;
	private boolean mIsRemembered;
	/**
	 * Set once an answer is reported; later countdown runs check it and report nothing more.
	 */
	private boolean mInterrupt = false;
	private boolean mIsTimeout = false;
	private PowerManager.WakeLock mWl;

	public DynamicPermAlertDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
		mContext = context;
	}
	
	public DynamicPermAlertDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, since window features cannot be requested after content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_perm_dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		mDenyBtn = (Button)findViewById(R.id.deny_btn);
		mDenyBtn.setOnClickListener(mDenyDyanmicPermListener);
				
		mPermitBtn = (Button)findViewById(R.id.permit_btn);
		mPermitBtn.setOnClickListener(mPermitDyanmicPermListener);
		
		mRememberCbx = (CheckBox)findViewById(R.id.remember_cbx);
		mContentText = (TextView)findViewById(R.id.dialog_text);
		mRememberTipsText = (TextView)findViewById(R.id.remember_tips);
		mPhoneNumInfoText = (TextView)findViewById(R.id.dialog_phone_num_text);
		mSmsContentInfoText = (TextView)findViewById(R.id.dialog_sms_content_text);
		
		mRememberCbx.setOnCheckedChangeListener(mRememberCbxPermListener);
		mDeynBtnInitialVal = mDenyBtn.getText();
		if (mWarnningContent != null) {
			mContentText.setText(mWarnningContent);
			mContentText.setVisibility(View.VISIBLE);
		} else {
			mContentText.setVisibility(View.GONE);
		}
		
		if (mPhoneNum != null) {
			if (mAction == SEND_SMS_ACTION) {
				mPhoneNumInfoText.setText(mContext.getString(R.string.phone_sms_info_msg, mPhoneNum));
			} else {
				mPhoneNumInfoText.setText(mContext.getString(R.string.phone_call_info_msg, mPhoneNum));
			}
			mPhoneNumInfoText.setVisibility(View.VISIBLE);
		} else {
			mPhoneNumInfoText.setVisibility(View.GONE);
		}
		
		if (mSmsContent != null) {
			mSmsContentInfoText.setText(mSmsContent);
			mSmsContentInfoText.setVisibility(View.VISIBLE);
		} else {
			mSmsContentInfoText.setVisibility(View.GONE);
		}
		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        handler.post(countdownTask);
    	PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running so the countdown keeps ticking with the screen
        // off; onStop releases it.
        mWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dpdialog");
        mWl.acquire();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		mWl.release();
	}
	
	/**
	 * Works only after onCreate, since the buttons are null before it, and a deny label set here
	 * is overwritten by the next countdown tick.
	 */
	public void setButtonText(int which, CharSequence text) {
		if (DENY_BUTTON == which) {
			mDenyBtn.setText(text);
		} else if (PERMIT_BUTTON == which) {
			mPermitBtn.setText(text);
		}
	}
	
	public void setContent(CharSequence text){
		mWarnningContent = text;
		if (mContentText != null) {
			mContentText.setText(text);
		}
	}
	
	public void setContent(String pkgLabel, String permissionLabel) {
		if (pkgLabel != null && permissionLabel != null) {
			// The SMS wording is used only when permissionLabel equals the action_sms string
			// exactly; any other label counts as a call.
			if (permissionLabel.equals(mContext.getString(com.android.internal.R.string.action_sms))) {
				mAction = SEND_SMS_ACTION;
			} else {
				mAction = CALL_ACTION;
			}
			
			String text = mContext.getString(R.string.dynamic_perm_dialog_msg, pkgLabel, permissionLabel);
			// The red span for pkgLabel always covers the first pkgLabel.length() characters of
			// the formatted text. The permission label is found by search, and its span is skipped
			// when it is absent (start is -1).
			int start = text.indexOf(permissionLabel);
			int end = start + permissionLabel.length();
			
			SpannableString span = new SpannableString(text);
			span.setSpan(new ForegroundColorSpan(Color.RED), 0, pkgLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (start > -1) {
				span.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mWarnningContent = span;
			if (mContentText != null) {
				mContentText.setText(span);
			}
		}
	}
	
	public void setPhoneNum(String phoneNumStr) {
		mPhoneNum = phoneNumStr;
		if (mPhoneNumInfoText != null) {
			if (mPhoneNum == null) {
				mPhoneNumInfoText.setVisibility(View.GONE);
			} else {
				if (mAction == SEND_SMS_ACTION) {
					mPhoneNumInfoText.setText(mContext.getString(R.string.phone_sms_info_msg, phoneNumStr));
				} else {
					mPhoneNumInfoText.setText(mContext.getString(R.string.phone_call_info_msg, phoneNumStr));
				}
				mPhoneNumInfoText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setSmsContent(String smsContent) {
		mSmsContent = smsContent;
		if (mSmsContentInfoText != null) {
			if (smsContent == null) {
				mSmsContentInfoText.setVisibility(View.GONE);
			} else {
				mSmsContentInfoText.setText(smsContent);
				mSmsContentInfoText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public boolean isRemembered() {
		return mIsRemembered;
	}

	public boolean isTimeout() {
		return mIsTimeout;
	}
	
	/**
	 * Left empty so the back key cannot close the dialog; only the buttons or the countdown end
	 * it.
	 */
	@Override
    public void onBackPressed() {
    }
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Held search-key repeats are consumed here, and onSearchRequested returns true without
        // starting a search.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
	
	public boolean onSearchRequested(){
		return true;
	}
	
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mClickListener = listener; 
	}
    
    private View.OnClickListener mDenyDyanmicPermListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no listener set, the press does nothing and the dialog stays open; the listener
			// runs before dismiss, so it can still read isRemembered.
			if (mClickListener != null) {
				mClickListener.onClick(DynamicPermAlertDialog.this, DENY_BUTTON);
				mInterrupt = true;
				dismiss();
			}
			
		}
	};
	
	private View.OnClickListener mPermitDyanmicPermListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mClickListener != null) {
				mClickListener.onClick(DynamicPermAlertDialog.this, PERMIT_BUTTON);
				mInterrupt = true;
				dismiss();
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mRememberCbxPermListener= new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
			DynamicPermAlertDialog.this.mIsRemembered = isChecked;
			if (isChecked) {
				mRememberTipsText.setVisibility(View.VISIBLE);
			} else {
				mRememberTipsText.setVisibility(View.GONE);
			}
		}
	};

	private Handler handler = new Handler();
	private Runnable countdownTask = new Runnable() {
		
		CharSequence displayText = null;
		
		@Override
		public void run() {
			if (mInterrupt) {
				return;
			}
			// Each run shows the current value and then decrements it, so from 20 the label reads
			// 20, 19, … 1 a second apart. The run that shows 1 leaves mCountdown at 0, so the
			// check below denies in that same run.
			if (mCountdown > 0) {
				displayText = mDeynBtnInitialVal + "(" + mCountdown + ")";
				mDenyBtn.setText(displayText);
				handler.postDelayed(this, 1000);
				mCountdown -- ;
			} 
			if (mCountdown <1 ) {
				mInterrupt = true;
				if (mClickListener != null) {
					// Set before onClick so the listener can tell an automatic deny from a pressed
					// one.
					mIsTimeout = true;
					mClickListener.onClick(DynamicPermAlertDialog.this, DENY_BUTTON);
					dismiss();
				}
			}
		}
	};
}
