/*
 * Binds a list of OTP accounts to a RecyclerView, with one blank 60dp row appended after the last
 * account. Each row's view type packs the OTP kind, a required-press flag and the period into one
 * int, so holders are created per combination and TOTP holders register their countdown circle
 * with a shared CircleSwiperManager under that period. When a period's countdown ends, onTimeUp
 * marks that period disabled in the list, redraws, and asks the listener for fresh tokens. An edit
 * state shows delete buttons and is cancelled by touches on the root view, and filtering is
 * delegated to the list's Filter with a redraw when it completes.
 */
package com.mividex.es_authenticator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.es_authenticator.view.CircleSwiper;
import com.mividex.es_authenticator.view.CircleSwiperManager;
import com.mividex.es_authenticator.view.DensityUtils;

import java.util.HashMap;
import java.util.Map;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CircleSwiperManager.StateChangeListener {
    private static final String TAG = AccountAdapter.class.getSimpleName();
    /**
     * Minimum gap in milliseconds between two handled time-ups of the same period; see onTimeUp.
     */
    private static final int CHECK_TIME_INTERVAL = 5000;

    private AccountDataList accountDataList;
    private ItemEventListener listener;
    /**
     * Time of the last handled time-up per period, used by onTimeUp to ignore repeats.
     */
    private Map<CircleSwiperManager.Period, Long> lastTimeOutTime = new HashMap<>();
    private CircleSwiperManager circleSwiperManager = new CircleSwiperManager();
    private boolean isEditState;

    class DetailViewHolder extends RecyclerView.ViewHolder {
        MyViewType viewType;
        TextView tvAccount;
        TextView tvIssuer;
        TextView tvCode;
        TextView tvInitials;
        TextView tvLeftParenthesis;
        TextView tvRightParenthesis;
        CircleSwiper csTiming;
        ImageButton ibRequireToken;
        ImageButton ibDelete;
        ImageButton ibRefresh;

        /**
         * Disabled rows get disabled text; for TOTP rows the countdown is hidden and, if a press
         * is required, the request button is shown instead. HOTP rows keep their buttons as they
         * are.
         */
        void setEnabled(boolean enabled) {
            tvAccount.setEnabled(enabled);
            tvIssuer.setEnabled(enabled);
            tvCode.setEnabled(enabled);
            tvInitials.setEnabled(enabled);
            tvLeftParenthesis.setEnabled(enabled);
            tvRightParenthesis.setEnabled(enabled);
            if (viewType.isHOTP()) {
                return;
            }

            csTiming.setVisibility(enabled ? View.VISIBLE : View.GONE);
            ibRequireToken.setVisibility((viewType.isRequiredPress() && !enabled) ? View.VISIBLE : View.GONE);
        }

        DetailViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            this.viewType = new MyViewType(viewType);

            tvAccount = itemView.findViewById(R.id.tv_account);
            tvIssuer = itemView.findViewById(R.id.tv_issuer);
            tvCode = itemView.findViewById(R.id.tv_code);
            tvInitials = itemView.findViewById(R.id.tv_initials);
            tvLeftParenthesis = itemView.findViewById(R.id.tv_left_parenthesis);
            tvRightParenthesis = itemView.findViewById(R.id.tv_right_parenthesis);
            csTiming = itemView.findViewById(R.id.cs_timing);
            ibRequireToken = itemView.findViewById(R.id.ib_require_token);
            ibDelete = itemView.findViewById(R.id.ib_delete);
            ibRefresh = itemView.findViewById(R.id.ib_refresh_hotp);

            // HOTP holders show the refresh button and never join the countdown manager; TOTP
            // holders show either the countdown or the press button depending on the flag.
            if (this.viewType.isHOTP()) {
                ibRefresh.setVisibility(View.VISIBLE);
                ibRequireToken.setVisibility(View.GONE);
                csTiming.setVisibility(View.GONE);
            }
            else {
                ibRequireToken.setVisibility(this.viewType.isRequiredPress() ? View.VISIBLE : View.GONE);
                csTiming.setVisibility(this.viewType.isRequiredPress() ? View.GONE : View.VISIBLE);

                // Each TOTP holder is registered with the shared manager under its period, so the
                // manager can drive it and report its end by period.
                CircleSwiperManager.Period period = CircleSwiperManager.Period.getFromValue(this.viewType.getPeriod());
                circleSwiperManager.add(period, csTiming);
                Log.i(TAG, "create DetailViewHolder period= " + period);
            }
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

     /**
      * Packs a row kind into one int: bits 16-17 give the kind (0x1 TOTP, 0x2 HOTP), bit 8 the
      * required-press flag, and the low byte the period; -1 marks the blank footer. A 30-second
      * TOTP row needing a press encodes as 0x10000 | 0x100 | 30 = 0x1011E.
      */
     static class MyViewType {
        private int value;

        public static MyViewType createTOTP(byte period, boolean isRequiredPress) {
            int p = (isRequiredPress ? 0x1 : 0x0) << 8;
            int viewType = (0x1 << 16) | p | period;
            return new MyViewType(viewType);
        }

        public static MyViewType createHOTP(boolean isRequiredPress) {
            int p = (isRequiredPress ? 0x1 : 0x0) << 8;
            int viewType = (0x2 << 16) | p;
            return new MyViewType(viewType);
        }

        public static MyViewType createEmpty() {
            return new MyViewType(-1);
        }

        public MyViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        boolean isHOTP() {
            int tag = 0x20000;
            return (value & tag) == tag;
        }

        boolean isTOTP() {
            int tag = 0x10000;
            return (value & tag) == tag;
        }

        int getPeriod() {
            return value & 0xFF;
        }

        boolean isRequiredPress() {
            int tag = 0x1 << 8;
            return (value & tag) == tag;
        }

        /**
         * -1 has every bit set, so isHOTP and isTOTP are also true for it; onCreateViewHolder
         * tests isEmpty before anything else.
         */
        boolean isEmpty() {
            return value == -1;
        }
    }

    AccountAdapter(AccountDataList accountDataList) {
        this.accountDataList = accountDataList;
        // Enables the list and applies the app-wide hide-codes setting before any row is bound;
        // the adapter then listens for countdown ends.
        accountDataList.setEnabled(true);
        accountDataList.setHideToken(MyApplication.isHideCodes);
        circleSwiperManager.setStateChangeListener(this);
    }

    /**
     * Only a real state change triggers a full redraw, so repeated calls do nothing.
     */
    public void editAccount() {
        if (!isEditState) {
            isEditState = true;
            notifyDataSetChanged();
        }
    }

    public void cancelEditAccount() {
        if (isEditState) {
            isEditState = false;
            notifyDataSetChanged();
        }
    }

    interface ItemEventListener {
        void onRefreshToken(int period);
        void onDeleteAccount(ESOTPAccount account);
        void onRequireToken(ESOTPAccount account);
        void onClickItem(ESOTPAccount account, boolean isCopyEnabled);
    }

    void setItemEventListener(ItemEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A touch on the root view leaves edit mode; returning false lets the touch go on to its
        // normal handling.
        recyclerView.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cancelEditAccount();
                return false;
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MyViewType myViewType = new MyViewType(viewType);
        if (myViewType.isEmpty()) {
            Context context = parent.getContext();
            TextView tv = new TextView(context);
            tv.setBackgroundColor(Color.TRANSPARENT);
            // The blank footer is a transparent 60dp view that keeps space under the last account.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(context, 60));
            tv.setLayoutParams(params);
            return new EmptyViewHolder(tv);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false);
        return new DetailViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DetailViewHolder) {
            onBindDetailViewHolder((DetailViewHolder) holder, position);
        }
    }

    private void onBindDetailViewHolder(@NonNull final DetailViewHolder detailViewHolder, int position) {
        ESOTPAccount account = accountDataList.get(position);

        detailViewHolder.setEnabled(accountDataList.isEnabled(position));
        // Click handlers read getAdapterPosition at click time because the bound position can be
        // stale after the list changes.
        detailViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditState) {
                    cancelEditAccount();
                    return;
                }

                boolean enabled = true;
                // A masked code (containing "*") is revealed on the first tap and reported with
                // copy disabled; only an already visible code is reported as copyable.
                if (detailViewHolder.tvCode.getText().toString().contains("*")) {
                    accountDataList.setHideToken(detailViewHolder.getAdapterPosition(), false);
                    detailViewHolder.tvCode.setText(accountDataList.getDisplayToken(detailViewHolder.getAdapterPosition()));
                    enabled = false;
                }

                if (listener != null) {
                    listener.onClickItem(accountDataList.get(detailViewHolder.getAdapterPosition()), enabled);
                }
                cancelEditAccount();
            }
        });

        // The same per-account colour fills the initials badge and, for TOTP rows, the countdown
        // circle.
        int color = accountDataList.getColor(position);
        ((GradientDrawable) detailViewHolder.tvInitials.getBackground()).setColor(color);

        if (account.getType() == ESOTPType.HOTP) {
            detailViewHolder.ibRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRequireToken(accountDataList.get(detailViewHolder.getAdapterPosition()));
                    }
                }
            });

            // The HOTP refresh button is hidden while the list counts the account's current token
            // as fresh.
            detailViewHolder.ibRefresh.setVisibility(accountDataList.isHOTPFreshToken(account) ? View.GONE : View.VISIBLE);
        }
        else {
            detailViewHolder.ibRequireToken.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRequireToken(accountDataList.get(detailViewHolder.getAdapterPosition()));
                    }
                }
            });

            // Recycled holders keep their circle state, so the countdown is started for an enabled
            // row and ended without a time-up callback for a disabled one.
            if (!detailViewHolder.csTiming.isStarted() && accountDataList.isEnabled(position)) {
                circleSwiperManager.start(detailViewHolder.csTiming);
            }
            else if (detailViewHolder.csTiming.isStarted() && !accountDataList.isEnabled(position)) {
                circleSwiperManager.endWithoutCallback(detailViewHolder.csTiming);
            }

            circleSwiperManager.updateColor(color, detailViewHolder.csTiming);
        }

        detailViewHolder.ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteAccount(accountDataList.get(detailViewHolder.getAdapterPosition()));
                }
            }
        });

        String accountStr = account.getAccount();
        detailViewHolder.tvAccount.setText(accountStr);

        String issuerStr = account.getIssuer();
        detailViewHolder.tvIssuer.setText(TextUtils.isEmpty(issuerStr) ? "" : issuerStr);

        String str = accountDataList.getInitial(position);
        detailViewHolder.tvInitials.setText(str);

        str = accountDataList.getDisplayToken(position);
        detailViewHolder.tvCode.setText(str);

        // Edit mode overrides the visibility set above: of the row's buttons only the delete
        // button stays visible.
        if (isEditState) {
            detailViewHolder.ibDelete.setVisibility(View.VISIBLE);
            detailViewHolder.csTiming.setVisibility(View.GONE);
            detailViewHolder.ibRequireToken.setVisibility(View.GONE);
            detailViewHolder.ibRefresh.setVisibility(View.GONE);
        }
        else {
            detailViewHolder.ibDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the blank footer, so account positions run from 0 to size -
        // 1.
        if (position == getItemCount() - 1) {
            return MyViewType.createEmpty().getValue();
        }

        boolean isRequiredPress = accountDataList.get(position).isReqPress();
        if (accountDataList.get(position).getType() == ESOTPType.HOTP) {
            return MyViewType.createHOTP(isRequiredPress).getValue();
        }
        else {
            return MyViewType.createTOTP((byte) accountDataList.get(position).getPeriod(), isRequiredPress).getValue();
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the blank footer; an empty list still shows one row.
        return accountDataList.size() + 1;
    }

    @Override
    public void onTimeUp(CircleSwiperManager.Period period) {
        Log.d(TAG, "onTimeUp:" + period);
        Long lastTime = lastTimeOutTime.get(period);
        long current = System.currentTimeMillis();
        // Several circles of one period may end together; only the first call within 5000 ms is
        // handled. Calls at 0 ms and 300 ms for the same period send one refresh request, and a
        // call at 5001 ms sends another.
        if (lastTime == null || current - lastTime > CHECK_TIME_INTERVAL) {
            // Marking the period disabled before redrawing makes onBindDetailViewHolder end those
            // circles and show the press buttons where required.
            accountDataList.setEnabled(period, false);
            notifyDataSetChanged();

            lastTimeOutTime.put(period, current);
            Log.d(TAG, "onRefreshToken:" + period);
            listener.onRefreshToken(period.value);
        }
    }

    public void filter(CharSequence text) {
        // Filtering completes asynchronously, so the redraw happens in the callback rather than
        // right after this call.
        accountDataList.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                notifyDataSetChanged();
            }
        });
    }
}
