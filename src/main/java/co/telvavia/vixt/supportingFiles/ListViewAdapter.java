/*
 * Builds each row of a list of videos from ListViewObject entries. getView inflates a swipeable
 * row, then fills it in: it decodes the thumbnail from the entry's file path, sets the title in
 * the shared font, and sizes the delete and share-global buttons from a stored screen width.
 * Touches on the thumbnail, delete and share-global views call the three onClick methods with the
 * row's position. Those methods do nothing here, so a subclass can override them to act.
 */
package co.telvavia.vixt.supportingFiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.telvavia.vixt.R;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<ListViewObject> {
    private final Context context;
    private final ArrayList<ListViewObject> data;

    public ListViewAdapter(Context context, ArrayList<ListViewObject> data) {
        super(context, -1, data);
        this.context = context;
        this.data = data;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.privatelist, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.textViewTitle);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewPrivateList);
        // BitmapFactory.decodeFile returns null when the file can't be decoded, which leaves the
        // thumbnail empty.
        final Bitmap bmp = BitmapFactory.decodeFile(data.get(position).src);
        imageView.setImageBitmap(bmp);
        final ImageView imageViewDelete = (ImageView) rowView.findViewById(R.id.imageViewDeleteVideo);
        final ImageView imageViewGlobal = (ImageView) rowView.findViewById(R.id.imageViewShareGlobal);

        // Each handler takes the whole touch and acts once, when the finger lifts. A scroll or
        // swipe that the list or the row takes over cancels the touch, and runs no handler.
        imageViewGlobal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) onClickGlobal(position);
                return true;
            }
        });

        imageViewDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) onClickDelete(position);
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) onClickOpenVideo(position);
                return true;
            }
        });

        // Rows whose video is already public, meaning videoPublic above zero, lose the
        // share-global button, and GONE frees its space too.
        if(data.get(position).videoPublic > 0){
            imageViewGlobal.setVisibility(View.GONE);
        }



        Typeface font =
                Typeface.createFromAsset(getContext().getAssets(), Varibles.font);
        textView.setTypeface(font);
        textView.setText(data.get(position).title);

        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The width comes from the "settings" preferences and falls back to 200 when none is
        // stored.
        int screenWidth = settings.getInt("screenWidth",200);

        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)imageViewDelete.getLayoutParams();
        // Each button takes a quarter of the screen width; the default 200 gives 50 pixels, and
        // 1080 gives 270.
        buttonParams.width = (screenWidth/4);//width in pixels
        imageViewDelete.setLayoutParams(buttonParams);

        buttonParams = (LinearLayout.LayoutParams)imageViewGlobal.getLayoutParams();
        buttonParams.width = (screenWidth/4);//width in pixels
        imageViewGlobal.setLayoutParams(buttonParams);

        SwipeLayout swipeLayout = (SwipeLayout)rowView.findViewById(R.id.swpLayout);
        // Swiping from the right edge reveals the showme view and swiping from the left reveals
        // showmeenull; LayDown keeps those views fixed underneath while the row slides over them.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.showme));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.showmeenull));


        return rowView;
    }

    /**
     * Runs when a touch on the share-global button lifts.
     */
    public void onClickGlobal(int position){

    }
    /**
     * Runs when a touch on the delete button lifts.
     */
    public void onClickDelete(int position){

    }

    /**
     * Runs when a touch on the thumbnail lifts.
     */
    public void onClickOpenVideo(int position){

    }
}
