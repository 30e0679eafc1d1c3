/*
 * Stand-in for the UC game SDK (sign-in and billing), which no registry serves; only what the game calls.
 */
package cn.uc.gamesdk.info;

public class PaymentInfo {
	private String mCustomInfo;
	private String mRoleId;
	private String mRoleName;
	private float mAmount;

	public void setCustomInfo(String customInfo) {
		mCustomInfo = customInfo;
	}

	public void setRoleId(String roleId) {
		mRoleId = roleId;
	}

	public void setRoleName(String roleName) {
		mRoleName = roleName;
	}

	public void setAmount(float amount) {
		mAmount = amount;
	}

	@Override
	public String toString() {
		return "customInfo=" + mCustomInfo + ", roleId=" + mRoleId + ", roleName=" + mRoleName + ", amount=" + mAmount;
	}
}
