/*
 * Checks the rules behind AccountDataList and AccountAdapter: rows sorted by initial, an
 * asynchronous case-insensitive filter, tokens split and masked, and rows disabled without a live
 * code. It also covers one colour per initial, packed view types and refreshes asked for per
 * period. CircleSwiperManager and CircleSwiper are checked for their end-of-period callbacks and
 * progress. Lists are built from helper-made TOTP accounts, and changes made through the filter or
 * an update are awaited with waitFor.
 */
package com.mividex.es_authenticator;

import android.graphics.Color;
import android.os.Looper;

import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.es_authenticator.view.CircleSwiper;
import com.mividex.es_authenticator.view.CircleSwiperManager;
import com.mividex.es_authenticator.view.CircleSwiperManager.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the accounts list rests on: order, search, masking, enabled state, view types, periods.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends KeyTestSupport {

    /**
     * Digits follow the token's length, so "12345678" gives 8; a null token gives 6 and passes
     * true as the last argument.
     */
    private static ESOTPAccount totp(String issuer, String account, String token, int period) {
        return new ESOTPAccount(account, issuer, token, HashAlgorithm.SHA1, token == null ? 6 : token.length(),
                period, ESOTPType.TOTP, token == null);
    }

    private static AccountDataList listOf(ESOTPAccount... accounts) {
        // Copied into an ArrayList so the list can grow and shrink, which the fixed-size
        // Arrays.asList view cannot.
        return new AccountDataList(new ArrayList<>(Arrays.asList(accounts)));
    }

    @Test
    public void listIsSortedByInitialAndSearchedCaseInsensitively() {
        final AccountDataList list = listOf(totp("Zeta", "zed", "123456", 30), totp("", "Alice", "123456", 30),
                totp("Mail", "bob@mail.example", "123456", 30));
        // "Alice" has an empty issuer, so its initial comes from the account; the issuers give M
        // and Z, and the rows come out in that order.
        assertEquals("A", list.getInitial(0));
        assertEquals("M", list.getInitial(1));
        assertEquals("Z", list.getInitial(2));
        list.getFilter().filter("MAIL.EX");
        waitFor(() -> list.size() == 1);
        assertEquals("Mail", list.get(0).getIssuer());
        list.getFilter().filter("zE");
        // "zE" matches both the issuer "Zeta" and the account "zed" of the same row, so one row
        // remains.
        waitFor(() -> list.size() == 1 && list.get(0).getIssuer().equals("Zeta"));
        list.getFilter().filter("");
        waitFor(() -> list.size() == 3);
    }

    @Test
    public void codesAreSplitInHalvesAndMaskedWhenHiddenOrMissing() {
        AccountDataList list = listOf(totp("A", "a", "12345678", 30), totp("B", "b", null, 30));
        // Eight digits split four and four; the null token is masked as three and three stars from
        // its six digits.
        assertEquals("1234 5678", list.getDisplayToken(0));
        assertEquals("*** ***", list.getDisplayToken(1));
        list.setHideToken(true);
        // hiding is applied again on every list update
        list.setHideToken(true);
        assertEquals("**** ****", list.getDisplayToken(0));
        // Unhiding row 0 alone shows its code again despite the global hide.
        list.setHideToken(0, false);
        assertEquals("1234 5678", list.getDisplayToken(0));
    }

    @Test
    public void aRefreshedAccountReplacesItsRowBesideOneWithNoIssuer() {
        AccountDataList list = listOf(totp(null, "Bob", "111111", 30), totp("Mail", "alice", "222222", 30));
        // The row is matched by issuer and account; the row with a null issuer at position 0 is
        // left as it was.
        list.replaceAccount(totp("Mail", "alice", "222222", 30), totp("Mail", "alice", "333333", 30));
        assertEquals("333 333", list.getDisplayToken(1));
        assertEquals("111 111", list.getDisplayToken(0));
    }

    @Test
    public void accountsWithoutALiveCodeAreDisabledAfterAnUpdate() {
        AccountDataList list = listOf();
        List<ESOTPAccount> read = new ArrayList<>(Arrays.asList(totp("A", "a", "123456", 30), totp("B", "b", null, 30)));
        // Updating is asynchronous; afterwards only the row with a token is enabled, so the
        // enabled count for 30 s is 1.
        list.updateAccountList(read, null);
        waitFor(() -> list.size() == 2);
        assertTrue(list.isEnabled(0));
        assertFalse(list.isEnabled(1));
        assertEquals(1, list.getEnabledSamePeriodCount(Period._30s));
    }

    @Test
    public void initialsKeepOneColourInARange() {
        AccountDataList list = listOf(totp("Mail", "a", "123456", 30), totp("Music", "b", "123456", 30));
        int color = list.getColor(0);
        // Mail and Music share the initial M and so the same colour, with each channel from 25 to
        // 224.
        assertEquals(color, list.getColor(1));
        for (int channel : new int[]{Color.red(color), Color.green(color), Color.blue(color)}) {
            assertTrue(channel >= 25 && channel < 225);
        }
    }

    @Test
    public void viewTypesCarryKindPressAndPeriod() {
        // A view type packs kind, press requirement and period into one int, read back through
        // MyViewType.
        AccountAdapter.MyViewType touch = AccountAdapter.MyViewType.createTOTP((byte) 60, true);
        assertTrue(touch.isTOTP() && touch.isRequiredPress() && !touch.isHOTP() && touch.getPeriod() == 60);
        AccountAdapter.MyViewType hotp = AccountAdapter.MyViewType.createHOTP(false);
        assertTrue(hotp.isHOTP() && !hotp.isTOTP() && !hotp.isRequiredPress());
        AccountAdapter adapter = new AccountAdapter(listOf(totp("A", "a", "123456", 30)));
        // Position 1 lies past the single row and yields the empty view type.
        assertTrue(new AccountAdapter.MyViewType(adapter.getItemViewType(1)).isEmpty());
        assertEquals(30, new AccountAdapter.MyViewType(adapter.getItemViewType(0)).getPeriod());
    }

    @Test
    public void periodEndDisablesThatPeriodOnceAndAsksForARefresh() {
        AccountDataList list = listOf(totp("A", "a", "123456", 30), totp("B", "b", "123456", 60));
        AccountAdapter adapter = new AccountAdapter(list);
        final List<Integer> refreshed = new ArrayList<>();
        adapter.setItemEventListener(new AccountAdapter.ItemEventListener() {
            public void onRefreshToken(int period) {
                refreshed.add(period);
            }

            public void onDeleteAccount(ESOTPAccount account) {
            }

            public void onRequireToken(ESOTPAccount account) {
            }

            public void onClickItem(ESOTPAccount account, boolean isCopyEnabled) {
            }
        });
        // The second call for the same period reports nothing, so the refresh is asked for once;
        // only the 30 s row is disabled.
        adapter.onTimeUp(Period._30s);
        adapter.onTimeUp(Period._30s);
        assertEquals(Arrays.asList(30), refreshed);
        assertFalse(list.isEnabled(0));
        assertTrue(list.isEnabled(1));
    }

    @Test
    public void swipersReportTheEndOfTheirPeriodUnlessSilenced() {
        // Period values map to enum constants; an unsupported 45 gives null.
        assertEquals(Period._60s, Period.getFromValue(60));
        assertNull(Period.getFromValue(45));
        CircleSwiperManager manager = new CircleSwiperManager();
        final List<Period> ended = new ArrayList<>();
        manager.setStateChangeListener(ended::add);
        CircleSwiper swiper = new CircleSwiper(RuntimeEnvironment.getApplication());
        manager.add(Period._60s, swiper);
        // A 60 s period gives a swipe duration of 60000 ms.
        assertEquals(60000, swiper.getDuration());
        manager.start(swiper);
        // Ending without callback after start reports nothing; a normal end reports the swiper's
        // period.
        manager.endWithoutCallback(swiper);
        assertTrue(ended.isEmpty());
        manager.start(swiper);
        manager.end(swiper);
        assertEquals(Arrays.asList(Period._60s), ended);

        final List<Float> progress = new ArrayList<>();
        CircleSwiper running = new CircleSwiper(RuntimeEnvironment.getApplication());
        // Repeat count 0 plus a progress listener; idling the main looper for one second lets the
        // animation report progress above zero.
        new CircleSwiper.ParameterSetter().setRepeatCount(0).setOnSwipeProgressListener(progress::add).set(running);
        running.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(progress.stream().anyMatch(p -> p > 0));
    }
}
