/*
 * An image view that carries four extra values alongside its image: an int id, a url, a tag url
 * and a sum string, each set and read through plain accessors. None of them affects drawing. The
 * three constructors forward to the superclass so the view can be created from code or inflated
 * from layout XML.
 */
package co.telvavia.vixt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ImageViewS extends AppCompatImageView {
    public ImageViewS(Context context) {
        super(context);
    }

    public ImageViewS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Unset fields keep Java defaults: 0 for privateID and null for the three strings.
     */
    int privateID;

    public void setPrivateId(int privateID) {
        this.privateID = privateID;
    }
    public int getPrivateId() {
        return privateID;
    }

    String url;

    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        return url;
    }


    String tag;

    public void setTagUrl(String tag) {
        this.tag = tag;
    }
    public String getTagUrl() {
        return tag;
    }

    String sum;

    public void setSum(String sum) {
        this.sum = sum;
    }
    public String getSum() {
        return sum;
    }
}
