/*
 * Runs the password reset or change for an already activated handy-signature: onCreate stops with
 * NOT_REGISTERED unless the stored registration is active, then reads the binding-certificate flag
 * and an optional OTP from the launching intent and shows ResetPwdGetStatus. The activity holds
 * the reset state (session id, OTP, reset code, electronic delivery flag, first factor id), and
 * its public accessors let other code read and replace that state as the reset proceeds.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.ResetPwdGetStatus;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity is used for resetting or changing a password of a existing
 * handy-signature. It is reusing the preferenceData.
 * 
 */
public class PwdResetActivity extends BaseOegvActivity {

	private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetActivity.class);

	/**
	 * Stays 0 when the intent carries no "bindingCert" extra.
	 */
	private int m_BindingCert = 0;
	private String m_Session;
	/**
	 * Null unless the intent has an "otp" extra or setOTP is called later.
	 */
	private String m_OTP;

	private String m_ResetCodeDT = null;
	private boolean m_ElectronicDelivery = false;
	private String m_FirstFactorId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGGER.debug("Create PwdResetActivity");
		LOGGER.debug(SystemInfo.getInfoOegv(this));

		super.onCreate(savedInstanceState);

		// check for valid data
		if (!PreferenceData.isActivated(this)) {
			handleError(ResultCode.NOT_REGISTERED);
			// Returning here skips setting the title and showing the first fragment.
			return;
		}

		// store bindingCert-flag
		m_BindingCert = getIntent().getIntExtra("bindingCert", 0);

		// store the OTP if one
		m_OTP = getIntent().getStringExtra("otp");

		setTitle(R.string.oegv_pwd_reset_title);

		FragmentUtil.replaceFragment(this, ResetPwdGetStatus.class);
	}

	public int getBindingCert() {
		return m_BindingCert;
	}

	public void setSession(String sid) {
		m_Session = sid;
	}

	public String getSession() {
		return m_Session;
	}

	public void setElectronicDelivery(int ed) {
		// Reset first so an earlier true does not survive; only 1 yields true, so 0 or 2 both give
		// false.
		m_ElectronicDelivery = false;
		if (1 == ed) {
			m_ElectronicDelivery = true;
		}
	}

	public boolean getElectronicDelivery() {
		return m_ElectronicDelivery;
	}

	public void setOTP(String val) {
		m_OTP = val;
	}

	public String getOTP() {
		return m_OTP;
	}

	public void setResetCodeDT(String dt) {
		m_ResetCodeDT = dt;
	}

	public String getResetCodeDT() {
		return m_ResetCodeDT;
	}
	
	public void setFirstFactorId(String val)
    {
        m_FirstFactorId = val;
    }

    public String getFirstFactorId()
    {
        return m_FirstFactorId;
    }

}
