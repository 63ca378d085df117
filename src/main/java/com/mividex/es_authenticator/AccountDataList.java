/*
 * Holds the full list of OTP accounts and a filtered view of it that the GUI reads by position. It
 * also keeps per-account display state: which accounts are disabled, which have their codes
 * hidden, and which HOTP account IDs carry a fresh token. The full list is sorted by one initial
 * character. The filter keeps accounts whose issuer or account name contains the search text,
 * ignoring case. updateAccountList swaps in new data, re-sorts it, disables expired accounts,
 * resets hiding and reruns the last search so the filtered view catches up. Position-based methods
 * index the filtered view, while bulk and period-based methods walk the full list.
 */
package com.mividex.es_authenticator;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.es_authenticator.view.CircleSwiperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountDataList implements Filterable {
    private static final String TAG = "AccountDataList";
    private List<ESOTPAccount> mAccountList;
    private List<ESOTPAccount> mFilterList;
    /**
     * Accounts whose rows are shown disabled, matched with ESOTPAccount.equals. updateAccountList
     * rebuilds it from expiry times, and the setEnabled overloads change it.
     */
    private List<ESOTPAccount> disabledAccount = new ArrayList<>();
    private List<ESOTPAccount> hideTokenAccount = new ArrayList<>();
    /**
     * Holds IDs rather than account objects, so a mark survives updateAccountList replacing the
     * account instances.
     */
    private List<String> freshTokenHOTPAccountId = new ArrayList<>();
    private Filter mFilter;
    private Map<String, Integer> colorMap = new HashMap<>();
    /**
     * Last search text, replayed by updateAccountList. It starts empty, so the first replay keeps
     * every account.
     */
    private CharSequence filterCharSequence = "";

    public AccountDataList(List<ESOTPAccount> accountList) {
        this.mAccountList = accountList;
        sortAccountList();
        // Until a search is published, the filtered view is the very same list object as the full
        // list.
        mFilterList = this.mAccountList;
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Stored before filtering so that a later updateAccountList can rerun the same
                // search.
                filterCharSequence = constraint;
                // Both sides are lowercased, so the match ignores case; for example, "goo" matches
                // the issuer "Google".
                String filterString = constraint.toString().toLowerCase();

                List<ESOTPAccount> filteredList;
                if (filterString.isEmpty()) {
                    // An empty search hands back the full list object itself rather than a copy.
                    filteredList = mAccountList;
                } else {
                    filteredList = new ArrayList<>();
                    for (ESOTPAccount otpAccount : mAccountList) {
                        String issuer = otpAccount.getIssuer();
                        // A null issuer or account name is treated as empty, so that field never
                        // matches a non-empty search.
                        if (issuer == null) {
                            issuer = "";
                        }
                        issuer = issuer.toLowerCase();
                        String account = otpAccount.getAccount();
                        if (account == null) {
                            account = "";
                        }
                        account = account.toLowerCase();
                        if (issuer.contains(filterString) || account.contains(filterString)) {
                            filteredList.add(otpAccount);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
                return filterResults;
            }

            // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
            // Position-based reads see the new list only after this assignment.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
                mFilterList = (List<ESOTPAccount>) results.values;
            }
        };

        //default
        setHideToken(MyApplication.isHideCodes);

    }

    /**
     * Sorting comes first so the rerun search yields sorted results. initEnabledState drops any
     * per-row disabling in favour of expiry state. The listener is called once the new filtered
     * view is published.
     */
    public void updateAccountList(List<ESOTPAccount> accountList, Filter.FilterListener filterListener) {
        this.mAccountList = accountList;
        sortAccountList();

        initEnabledState();
        //default
        setHideToken(MyApplication.isHideCodes);
        getFilter().filter(filterCharSequence, filterListener);
    }

    /**
     * Sorts in place by the single initial character. String.compareTo is case-sensitive, so "Z"
     * sorts before "a". Collections.sort is stable, so accounts that share an initial keep their
     * incoming order.
     */
    private void sortAccountList() {
        Collections.sort(mAccountList, new Comparator<ESOTPAccount>() {
            @Override
            public int compare(ESOTPAccount account1, ESOTPAccount account2) {
                String string1 = getInitials(account1);
                String string2 = getInitials(account2);
                int compareTo = string1.compareTo(string2);
                if (compareTo == 0) {
                    return 0;
                } else if (compareTo > 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * An expiry time at or before now disables the account; an expiry 1000 ms in the past gives a
     * negative difference.
     */
    private void initEnabledState() {
        disabledAccount.clear();
        for (ESOTPAccount account : mAccountList) {
            if (account.getExpirationTime() - System.currentTimeMillis() <= 0) {
                disabledAccount.add(account);
            }
        }
    }

    public void replaceAccount(ESOTPAccount oldAccount, ESOTPAccount newAccount) {
        // indexOf uses equals, so a failed lookup falls back to matching on issuer and account
        // name. Issuers match when both are null or equal; one null issuer never matches.
        int i = mFilterList.indexOf(oldAccount);
        if (i == -1) {
            for (ESOTPAccount account : mFilterList) {
                if (TextUtils.equals(account.getIssuer(), oldAccount.getIssuer())) {
                    if (account.getAccount().equals(oldAccount.getAccount())) {
                        int index = mFilterList.indexOf(account);
                        mFilterList.set(index, newAccount);
                        break;
                    }
                }
            }
        } else {
            mFilterList.set(i, newAccount);
        }

        // The full list is updated separately so that the next search or update sees the new
        // account.
        int index = mAccountList.indexOf(oldAccount);
        if (index == -1) {
            for (ESOTPAccount account : mAccountList) {
                if (TextUtils.equals(account.getIssuer(), oldAccount.getIssuer())) {
                    if (account.getAccount().equals(oldAccount.getAccount())) {
                        int index2 = mAccountList.indexOf(account);
                        mAccountList.set(index2, newAccount);
                        break;
                    }
                }
            }
        } else {
            mAccountList.set(index, newAccount);
        }
    }

    /**
     * Removes the account from both views; the disabled and hidden lists are left untouched.
     */
    public void removeAccount(ESOTPAccount otpAccount) {
        mFilterList.remove(otpAccount);
        mAccountList.remove(otpAccount);
    }

    public void removeAccountById(String accountId) {
        ESOTPAccount account = findAccountById(accountId);
        if (account == null) {
            return;
        }
        removeAccount(account);
    }

    /**
     * Scans the full list, not the filtered view, so an account excluded by the search can still
     * be removed. It returns null when no ID matches.
     */
    private ESOTPAccount findAccountById(String id) {
        for(ESOTPAccount account : mAccountList) {
            if(account.getId().equals(id)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The position indexes the filtered view and must be below size(), or List.get throws.
     */
    public ESOTPAccount get(int position) {
        if (mFilterList == null) {
            return null;
        }
        return mFilterList.get(position);
    }

    /**
     * Any account not in the disabled list is enabled. Before a list exists, every position counts
     * as enabled.
     */
    public boolean isEnabled(int position) {
        if (mFilterList == null) return true;
        ESOTPAccount account = get(position);
        return !disabledAccount.contains(account);
    }

    public void setHideToken(boolean hide) {
        if (mAccountList == null) {
            return;
        }
        // Turning hiding on replaces the entries with every account, once each; turning it off
        // clears them all at once.
        if (!hide) {
            hideTokenAccount.clear();
        } else {
            hideTokenAccount.clear();
            hideTokenAccount.addAll(mAccountList);
        }
    }

    public void setHideToken(int position, boolean hide) {
        if (mFilterList == null) {
            return;
        }
        if (hide) {
            hideTokenAccount.add(get(position));
        } else {
            hideTokenAccount.remove(get(position));
        }
    }

    /**
     * 返回GUI是否显示列表里的某位置数据的Token
     *
     * @param position The position of the item within the adapter's data set of the item whose Token to check.
     * @return true--hide
     */
    public boolean isHide(int position) {
        // Before any list exists, this falls back to the app-wide hide setting.
        if (mFilterList == null) {
            return MyApplication.isHideCodes;
        }
        ESOTPAccount account = get(position);
        return hideTokenAccount.contains(account);
    }

    /**
     * IDs are appended without a duplicate check. unmarkFreshTokenAccountId removes one occurrence
     * and reports whether it found one.
     */
    public void markFreshTokenAccountId(String id) {
        freshTokenHOTPAccountId.add(id);
    }

    public boolean unmarkFreshTokenAccountId(String id) {
        return freshTokenHOTPAccountId.remove(id);
    }

    public boolean isHOTPFreshToken(ESOTPAccount account) {
        return freshTokenHOTPAccountId.contains(account.getId());
    }

    /**
     * Disabling appends every account in the full list; enabling empties the disabled list at
     * once.
     */
    public void setEnabled(boolean enabled) {
        if (mAccountList == null) return;
        if (enabled) {
            disabledAccount.clear();
        } else {
            disabledAccount.addAll(mAccountList);
        }
    }

    public void setEnabled(int position, boolean enabled) {
        if (mFilterList == null) return;
        if (enabled) {
            disabledAccount.remove(get(position));
        } else {
            disabledAccount.add(get(position));
        }
    }

    /**
     * Only accounts whose period maps to the given Period are touched; with a 30-second interval,
     * 60-second accounts keep their state.
     */
    public void setEnabled(CircleSwiperManager.Period interval, boolean enabled) {
        if (mAccountList == null) return;
        for (ESOTPAccount account : mAccountList) {
            if (CircleSwiperManager.Period.getFromValue(account.getPeriod()) == interval) {
                if (enabled) {
                    disabledAccount.remove(account);
                } else {
                    disabledAccount.add(account);
                }
            }
        }
    }

    /**
     * Counts over the full list, so accounts that the current search excludes are still counted.
     */
    public int getEnabledSamePeriodCount(CircleSwiperManager.Period interval) {
        if (mAccountList == null) return 0;
        int count = 0;
        for (ESOTPAccount account : mAccountList) {
            if (CircleSwiperManager.Period.getFromValue(account.getPeriod()) == interval && !disabledAccount.contains(account)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public String getInitial(int position) {
        if (mFilterList == null) {
            return "";
        }
        ESOTPAccount account = get(position);
        return getInitials(account);
    }

    /**
     * Uses the first character of the issuer, or of the account name when the issuer is null or
     * empty. For example, issuer "" and account "bob" give "b".
     */
    private String getInitials(ESOTPAccount account) {
        String issuer = account.getIssuer();
        String owner = account.getAccount();
        String initial = String.valueOf(TextUtils.isEmpty(issuer) ? owner.charAt(0) : issuer.charAt(0));
        return initial;
    }

    /**
     * Colors are cached per initial, so the hash runs once per letter and every row sharing an
     * initial shares a color.
     */
    public int getColor(int position) {
        String initials = getInitial(position);
        Integer color = colorMap.get(initials);
        if (color == null) {
            byte[] digest = Util.MD5(initials.getBytes());
            // A null digest falls back to black without caching it, so the hash is tried again on
            // the next call.
            if (digest == null) {
                return Color.BLACK;
            }
            int r = BytesUtil.byteToInt(digest[0]);
            int g = BytesUtil.byteToInt(digest[1]);
            int b = BytesUtil.byteToInt(digest[2]);
            // For a non-negative channel value, v % 200 + 25 lands in 25..224, away from pure
            // black and white. For example, 250 gives 250 % 200 + 25 = 75.
            color = Color.argb(255, r % 200 + 25, g % 200 + 25, b % 200 + 25);
            colorMap.put(initials, color);
        }
        return color;
    }

    public String getDisplayToken(int position) {
        if (mFilterList == null) {
            return "";
        }
        ESOTPAccount account = get(position);
        String token = account.getToken();
        int digits = account.getDigits();

        // A missing token or a hidden row shows one asterisk per digit, so 6 digits give "******".
        if (token == null || isHide(position)) {
            StringBuilder stringBuilder = new StringBuilder();
            while (stringBuilder.length() != digits) {
                stringBuilder.append("*");
            }
            token = stringBuilder.toString();
        }
        //12345678 -> 1234 5678
        String first = token.substring(0, digits / 2);
        String second = token.substring(digits / 2);
        token = first + " " + second;
        return token;
    }

    /**
     * Counts the filtered view, which is what the adapter positions refer to.
     */
    public int size() {
        if (mFilterList == null)
            return 0;
        return mFilterList.size();
    }

    public boolean isEmpty() {
        return mFilterList == null ? true : mFilterList.size() == 0;
    }


}
