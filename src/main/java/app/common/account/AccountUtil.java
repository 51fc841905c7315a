/*
 * Collects the name of every account AccountManager reports, in the order it returns them; the
 * account type is dropped, so accounts of different types sharing a name give that name twice.
 */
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
     * Names of the device accounts this app may see; empty when there are none.
     */
    public static List<String> getAccountIds(Context context) {
        List<String> ids = new ArrayList<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            ids.add(account.name);
        }
        return ids;
    }
}
