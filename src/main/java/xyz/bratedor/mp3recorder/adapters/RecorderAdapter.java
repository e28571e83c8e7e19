/*
 * Shows a list of Recorder rows in a RecyclerView, one item_main layout per entry with a title, a
 * formatted duration, a date-time, a coloured circle and a star. The adapter keeps the list
 * reference it is given and reads it on every bind and count, so the list's current contents
 * decide what is drawn. Row clicks go from each VH to the optional ItemClickListener. That
 * listener can be set or replaced at any time, because it is looked up when the click happens.
 */
package xyz.bratedor.mp3recorder.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import xyz.bratedor.mp3recorder.R;
import xyz.bratedor.mp3recorder.db.Recorder;
import xyz.bratedor.mp3recorder.interfaces.ItemClickListener;
import xyz.bratedor.mp3recorder.utils.Tools;

public class RecorderAdapter extends RecyclerView.Adapter<RecorderAdapter.VH> {

    private List<Recorder> mList;
    private Context mContext;
    private ItemClickListener mClick;

    public RecorderAdapter(Context context, List<Recorder> list) {
        mList = list;
        mContext = context;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mClick = itemClickListener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_main, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Built on every bind from the format_dateTime string resource; datetime is a long, which
        // SimpleDateFormat treats as milliseconds since the epoch.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(mContext.getString(R.string.format_dateTime));

        holder.title.setText(mList.get(position).title);
        holder.duration.setText(Tools.msecToString(mList.get(position).duration));
        holder.datetime.setText(simpleDateFormat.format(mList.get(position).datetime));

        // The colour follows the position, not the data: rows 0, 2 and 4 get blue and rows 1 and 3
        // get pink, so colours shift when items are inserted above.
        if (position % 2 == 0) {
            holder.image.setBackgroundResource(R.drawable.circle_blue);
        } else {
            holder.image.setBackgroundResource(R.drawable.circle_pink);
        }

        // The star is shown for any type other than TYPE_EMPTY.
        if (mList.get(position).type == Recorder.TYPE_EMPTY) {
            holder.star.setVisibility(View.GONE);
        } else {
            holder.star.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class VH extends RecyclerView.ViewHolder {

        TextView title, duration, datetime;
        ImageView image, star;

        public VH(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.item_main_textView_title);
            duration = (TextView) itemView.findViewById(R.id.item_main_textView_duration);
            datetime = (TextView) itemView.findViewById(R.id.item_main_textView_datetime);
            image = (ImageView) itemView.findViewById(R.id.item_main_imageView_img);
            star = (ImageView) itemView.findViewById(R.id.item_main_imageView_star);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClick != null) {
                        // getAdapterPosition gives the row's current position, which can be
                        // RecyclerView.NO_POSITION (-1) while a removal is waiting for layout.
                        mClick.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
