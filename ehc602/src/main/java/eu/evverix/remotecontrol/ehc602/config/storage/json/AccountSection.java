/*
 * Wraps the account list; create starts it empty, while the bare constructor leaves it null.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.util.ArrayList;
import java.util.List;

public class AccountSection {

	private List<AccountItem> accounts;

	/**
	 * Starts with an empty but non-null account list.
	 */
	public static AccountSection create() {
		AccountSection out = new AccountSection();
		out.accounts = new ArrayList<AccountItem>();

		return out;
	}

	public List<AccountItem> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<AccountItem> accounts) {
		this.accounts = accounts;
	}

	/**
	 * Appends without checking for duplicates; fails if the list is null or unmodifiable.
	 */
	public void addAccount(AccountItem account) {
		accounts.add(account);
	}

}
