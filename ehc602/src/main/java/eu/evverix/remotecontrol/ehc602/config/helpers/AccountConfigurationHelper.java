/*
 * Reads and replaces user accounts in the shared general configuration, matching them by exact,
 * case-sensitive user name.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.AccountItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.AccountSection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;

import java.util.List;

public class AccountConfigurationHelper {

	public static AccountSection get() {
		return GeneralConfiguration.get().getAccount();
	}

	public static void set(AccountSection account) {
		GeneralConfiguration.get().setAccount(account);
	}

	public static AccountItem getAccount(String userName) {
		List<AccountItem> accounts = get().getAccounts();
		for(AccountItem accountItem : accounts) {
			if(accountItem.getUserName().equals(userName)) {
				return accountItem;
			}
		}
		// Returns null when no account has that name.
		return null;
	}

	public static void updateAccount(AccountItem user) {
		AccountSection udAccounts = get();

		List<AccountItem> accounts = udAccounts.getAccounts();
		for(int i=0; i<accounts.size(); i++) {
			AccountItem accountItem = accounts.get(i);
			// Only the first matching entry is replaced. An unknown name adds nothing and saves
			// nothing.
			if(user.getUserName().equals(accountItem.getUserName())) {
				// The list is changed in place, then the section is written back through set().
				accounts.set(i, user);
				set(udAccounts);
				break;
			}
		}
	}
}
