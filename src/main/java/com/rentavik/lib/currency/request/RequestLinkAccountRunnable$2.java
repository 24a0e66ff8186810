/*
 * Handles the background reply to a link-account request by its status code. A "0" reply with
 * accounts goes to the parent callback. A "0" reply with an empty or missing account list sets a
 * flag on the owning runnable and retries. A "2" reply is logged and ends the attempt, and any
 * other code retries. Each retry reposts the owning runnable on its UI handler.
 */
package com.rentavik.lib.currency.request;

import com.rentavik.lib.currency.AccountInfo;
import com.rentavik.lib.currency.UserAccount;

class RequestLinkAccountRunnable$2
  extends LinkUserCallback
{

  final RequestLinkAccountRunnable mRunnable;

  RequestLinkAccountRunnable$2(RequestLinkAccountRunnable runnable, UserAccount useraccount, AccountInfo accountinfo)
  {
    super(useraccount, accountinfo);
    mRunnable = runnable;
  }

  public void onFailInBackground(AccountInfoResponse response)
  {
    // retry later, doubling the delay on every failure
    long delay = mDelayTime.get();
    // The delay counter held by the parent callback is in seconds. A value of 3 reposts after 3000
    // ms and stores 6, so the next failure waits 6000 ms.
    mRunnable.mUIHandler.postDelayed(mRunnable, 1000L * delay);
    mDelayTime.set(delay * 2L);
  }

  public void onSuccessInBackground(AccountInfoResponse response)
  {
    String statusCode = response.getStatusCode();
    if ("0".equals(statusCode))
    {
      AccountInfoResponse.AccountBean accounts[] = response.getAccounts();
      if (accounts == null || accounts.length == 0)
      {
        // Set before retrying, so the reposted runnable sees it on its next run.
        mRunnable.mTryInactiveAccounts = true;
        onFailInBackground(response);
        return;
      }
      super.onSuccessInBackground(response);
      return;
    }
    if ("2".equals(statusCode))
    {
      RequestLinkAccountRunnable.LOG.logDebug(RequestLinkAccountRunnable.TAG,
          "LinkAccountsRequest account not found on server : {0}", mRunnable.mNewAccount);
      return;
    }
    onFailInBackground(response);
  }

}
