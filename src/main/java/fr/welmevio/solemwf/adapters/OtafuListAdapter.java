/*
 * Lists file names, each with an icon: a name containing "/" gets a folder icon, any other name
 * gets a firmware update file icon. The row count comes from the superclass over the same list.
 */
package fr.welmevio.solemwf.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

import java.util.ArrayList;

public class OtafuListAdapter extends ArrayAdapter <String>
{
    private final  AppCompatActivity mContext;
    private ArrayList<String> mFileNames = null;

    public OtafuListAdapter(AppCompatActivity context, ArrayList<String> fileNames) {
        super(context, R.layout.otafu_listviewsample, fileNames);
        mContext = context;
        mFileNames = fileNames;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = mContext.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view is ignored, so no holder is
        // needed; with a null root the attach flag has no effect.
        View rowView=inflater.inflate(R.layout.otafu_listviewsample, null, true);

        TextView textView = (TextView) rowView.findViewById(R.id.tvFileName);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewFile);

        textView.setText(mFileNames.get(position));

        // E.g. "images/" gets the folder icon and "fw.bin" the update file icon.
        if (mFileNames.get(position).contains("/")){
            imageView.setBackgroundResource(R.drawable.otafu_foldericon);
        } else {
            imageView.setBackgroundResource(R.drawable.otafu_firmwareupdatefileicon);
        }

        return rowView;
    }
}
