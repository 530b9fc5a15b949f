/*
 * Binds a list of ImageModel items to rows of R.layout.row_image, each showing a bitmap, a delete
 * button and a sending progress bar. getView reuses rows through a ViewHolder stored as the row's
 * tag, then sets visibility from the item's sent and sending flags. Tapping delete shows a
 * snackbar whose action deletes the item's files, removes it from the shared list, refreshes the
 * adapter and asks the hosting ActivityPhoto to update its buttons.
 */
package pl.lorriro.plant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import pl.lorriro.plant.R;
import pl.lorriro.plant.activity.ActivityPhoto;
import pl.lorriro.plant.model.ImageModel;

public class ImageAdapter extends ArrayAdapter<ImageModel> {

    /**
     * Same list object handed to ArrayAdapter, so removing from it changes what the adapter shows
     * once notifyDataSetChanged runs.
     */
    private final ArrayList<ImageModel> dataSet;
    Context mContext;

    /**
     * Caches the four child views of a row so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView txtCaption;
        ImageView imgImage;
        ImageView btnDelete;
        ProgressBar progressSend;
    }

    public ImageAdapter(ArrayList<ImageModel> data, Context context) {
        super(context, R.layout.row_image, data);
        this.dataSet = data;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageModel dataModel = getItem(position);
        ViewHolder viewHolder;
        final View result;

        // A null convertView means there is no row to recycle, so one is inflated and a fresh
        // holder is attached as its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_image, parent, false);
            viewHolder.txtCaption = convertView.findViewById(R.id.txtCaption);
            viewHolder.imgImage = convertView.findViewById(R.id.imgImage);
            viewHolder.btnDelete = convertView.findViewById(R.id.btnDelete);
            viewHolder.progressSend = convertView.findViewById(R.id.progressSend);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.txtCaption.setText("");
        // Delete is hidden once an image is sent or while it is sending; the progress bar shows
        // only while sending.
        if(dataModel.isSent() || dataModel.isSending()) viewHolder.btnDelete.setVisibility(View.GONE);
        else viewHolder.btnDelete.setVisibility(View.VISIBLE);
        if(dataModel.isSending()){
            viewHolder.progressSend.setVisibility(View.VISIBLE);
        }
        else viewHolder.progressSend.setVisibility(View.GONE);

        viewHolder.imgImage.setImageBitmap(dataModel.getImage());
        // The model is kept on the button so the click handler reads the item this row currently
        // shows.
        viewHolder.btnDelete.setTag(dataModel);
        viewHolder.btnDelete.setOnClickListener(v -> {
            final ImageModel imgRem = (ImageModel)v.getTag();
            Snackbar.make(result, "Usunąć to zdjęcie?", Snackbar.LENGTH_LONG)
                .setAction("Usuń", view -> {
                        // mContext must be an ActivityPhoto, or the cast after
                        // notifyDataSetChanged throws when the action runs.
                        imgRem.deleteFiles();
                        dataSet.remove(imgRem);
                        notifyDataSetChanged();
                        ((ActivityPhoto)mContext).updateButtons();
                    }
                )
                .setActionTextColor(mContext.getColor(R.color.colorAccent)).show();
        });

        return convertView;
    }
}
