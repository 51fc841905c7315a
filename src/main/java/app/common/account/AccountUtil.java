package app.common.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts registered on the device.
 */
public class AccountUtil {

    /**
     * Names of the device accounts this app may see; empty when there are none or they cannot be
     * read.
     */
    public static List<String> getAccountIds(Context context) {
        List<String> ids = new ArrayList<>();
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                ids.add(account.name);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return ids;
    }
}
