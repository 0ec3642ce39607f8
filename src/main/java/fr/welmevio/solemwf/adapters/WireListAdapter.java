/*
 * Renders each RelaySlot as a row with a start time and an end time, read from getTime as minutes
 * since midnight and formatted in the device's 24-hour or 12-hour style. Seven day labels are
 * colored from the slot's day bitmask. A start value of 1440 shows dashes and hides the day
 * labels. Row views are reused through a Holder kept in the view tag.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.RelaySlot;

public class WireListAdapter extends ArrayAdapter<RelaySlot> {
    static class Holder {
        TextView fromTime;
        TextView uptoTime;
        /**
         * Slot i holds the label found from idDays[i], so index 0 matches the lowest bit of the
         * day mask.
         */
        TextView[] days = new TextView[7];

    }

    private RelaySlot[] mSlotTbl  = null;
    private Context   mContext;
    private int       mLayoutResourceId;

    public WireListAdapter(Context context, int layoutResourceId, RelaySlot[] slots) {
        super(context, layoutResourceId, slots);

        mContext            = context;
        mLayoutResourceId   = layoutResourceId;
        mSlotTbl            = slots;
    }

    @Override
    public int getCount() {

        return mSlotTbl.length;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view   = convertView;
        Holder holder;

        if (view == null) {
            LayoutInflater inflater         = ((Activity) mContext).getLayoutInflater();

            view = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();

            holder.fromTime     = (TextView) view.findViewById(R.id.fromTimeTextView);
            holder.uptoTime     = (TextView) view.findViewById(R.id.uptoTimeTextView);

            int[] idDays    = new int[] {   R.id.luTextView,
                    R.id.maTextView,
                    R.id.meTextView,
                    R.id.jeTextView,
                    R.id.veTextView,
                    R.id.saTextView,
                    R.id.diTextView};

            int i=0;
            for (int idDay : idDays) {
                holder.days[i] = (TextView) view.findViewById(idDay);
                i++;
            }

            view.setTag(holder);
        }
        else {
            holder = (Holder) view.getTag();
        }

        // One-element arrays act as out-parameters that getTime fills.
        int[] from = new int[1], upto = new int[1];
        mSlotTbl[position].getTime(from, upto);

        // 1440: no time set for this slot
        if (from[0]==1440) {
            holder.fromTime.setText("-- : --");
            holder.uptoTime.setText("-- : --");

            // INVISIBLE rather than GONE keeps the labels' space, so empty rows keep the same
            // layout.
            for (int i=0; i<7; i++) {
                holder.days[i].setVisibility(View.INVISIBLE);
            }

        }
        else {
            int hh, mn;

            if (DateFormat.is24HourFormat(mContext)) {
                // Example: 810 minutes gives 810/60 = 13 and 810%60 = 30, shown as "13:30".
                holder.fromTime.setText(String.format("%02d:%02d", from[0]/60, from[0]%60));
                holder.uptoTime.setText(String.format("%02d:%02d", upto[0]/60, upto[0]%60));
            }
            else { // 12 Hour mode
                // Example: 810 gives hh 13, which becomes PM with hh 1, shown as "01:30 PM". 0
                // gives hh 0 and AM, shown as "12:00 AM". 720 gives hh 12, which becomes PM with
                // hh 0, shown as "12:00 PM".
                hh = from[0]/60; mn = from[0]%60;
                String ap;

                if (hh < 12) {
                    ap  = "AM";
                }
                else {
                    hh  -= 12;
                    ap  = "PM";
                }

                holder.fromTime.setText(String.format("%02d:%02d %s", hh==0 ? 12:hh, mn, ap));

                hh = upto[0]/60; mn = upto[0]%60;

                if (hh < 12) {
                    ap  = "AM";
                }
                else {
                    hh  -= 12;
                    ap  = "PM";
                }

                holder.uptoTime.setText(String.format("%02d:%02d %s", hh==0 ? 12:hh, mn, ap));
            } // 12 Hour mode

            // Bit 0 is tested for the first label, then the mask shifts right once per day.
            // Example: 0x05 colors labels 0 and 2 green and the rest light gray.
            int dayBmp    = mSlotTbl[position].getDays();

            for (int i=0; i<7; i++) {
                // Visibility is restored here because a recycled row may have had its labels
                // hidden by an unset slot.
                holder.days[i].setVisibility(View.VISIBLE);

                if ((dayBmp&0x0001)!=0) {
                    holder.days[i].setTextColor(Color.argb(255,0,204,77));
                }
                else {
                    holder.days[i].setTextColor(Color.LTGRAY);
                }

                dayBmp = dayBmp >> 1;
            }

        } // if from[0]!=1440

        return view;
    }
}
