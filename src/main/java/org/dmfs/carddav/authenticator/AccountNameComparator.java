/*
 * Orders Account objects by name without regard to case, so an account list sorts alphabetically
 * regardless of capitalisation.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;

import java.util.Comparator;

/**
* Compares two accounts by name, ignoring case.
* 
*/
final class AccountNameComparator implements Comparator {
	final AccountListActivity activity;

	AccountNameComparator(AccountListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int compare(Object object1, Object object2) {
		Account account1 = (Account) object1;
		Account account2 = (Account) object2;
		// If either side is null the pair counts as equal, so nulls do not throw but also keep no
		// fixed place in the order.
		if (account1 == null || account2 == null) {
			return 0;
		}
		return account1.name.compareToIgnoreCase(account2.name);
	}
}
