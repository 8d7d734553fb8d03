/*
 * Plugs credential checking into a password prompt for accounts that keep their user name in the
 * "USER" userdata entry. checkPassword tries to authenticate that user name with the typed
 * password and maps the outcome to a result code. saveCredentials stores user name and password
 * together as one serialized secret in the account's password slot. The cancel and invalid-result
 * hooks do nothing.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.authenticator.token.ICloudAuthenticator;
import org.dmfs.dialogtoolbox.activities.PasswordQuery;

public class MMePasswordQueryActivity extends PasswordQuery
{
    @Override
    protected final void onVerificationCancelled()
    {
    }


    @Override
    protected final void saveCredentials(Account account, String password)
    {
        AccountManager accountManager = getAccountManager();
        String username = accountManager.getUserData(account, "USER");
        accountManager.setPassword(account, new UserCredentialsSecret(this, username, password).toString());
    }


    /*
     * Returns 0 on success, 1 if the credentials were rejected and 2 on any other error.
     */
    @Override
    protected final int checkPassword(Account account, String password)
    {
        AccountManager accountManager = getAccountManager();
        String username = accountManager.getUserData(account, "USER");

        try
        {
            ICloudAuthenticator.authenticate(username, password);
            return 0;
        }
        catch (SSLException e)
        {
            return 2;
        }
        catch (ClientProtocolException e)
        {
            return 2;
        }
        catch (IOException e)
        {
            return 2;
        }
        catch (AuthenticationException e)
        {
            return 1;
        }
    }


    @Override
    protected final void onInvalidResult()
    {
    }
}
