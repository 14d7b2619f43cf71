/*
 * Holds one account's user name, description, password value and change-password flag. It is built
 * in one step by create or field by field through the setters. Nothing is checked, so each value,
 * null included, is stored as given.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * One login account. The password is stored as its SHA-256 hash; changePassword forces a new
 * password at the next login.
 */
public class AccountItem {
	private String userName;
	private String userDescription;
	private String password;
	private boolean changePassword;

	/**
	 * No hashing happens here or in setPassword: the password argument is stored exactly as
	 * passed, so the caller must supply the value in its final form.
	 */
	public static AccountItem create(String userName, String userDescription, String password, boolean changePassword) {
		AccountItem out = new AccountItem();
		out.userName = userName;
		out.userDescription = userDescription;
		out.password = password;
		out.changePassword = changePassword;

		return out;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isChangePassword() {
		return changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}

}
