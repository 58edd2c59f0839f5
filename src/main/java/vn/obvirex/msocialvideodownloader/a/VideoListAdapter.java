/*
 * Shows a list of downloaded video files in a RecyclerView, one row per file, with its name,
 * modification time, size and a thumbnail. The adapter keeps the list it is given and a context,
 * which it uses for dialogs, toasts and activity launches. Rows are inflated once into
 * VideoViewHolder and refilled by onBindViewHolder, and each bind starts a ThumbnailTask that
 * decodes a frame off the main thread and hands it back to that holder. Tapping a row opens
 * PlayVideoActivity with the video and its index. The overflow menu shares, deletes or renames the
 * file, then edits the list and notifies the adapter.
 */
package vn.obvirex.msocialvideodownloader.a;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import vn.obvirex.msocialvideodownloader.DownloadedVideo;
import vn.obvirex.msocialvideodownloader.PlayVideoActivity;
import vn.obvirex.msocialvideodownloader.R;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder>
{
    /**
     * The constructor keeps the caller's list itself, so removals and renames here change that
     * list too, and every index captured by a row's listeners points into it.
     */
    private ArrayList<DownloadedVideo> videos;
    /**
     * Used to start activities, build popups and dialogs, show toasts and read resources;
     * AlertDialog needs a context that can host a window, such as an activity.
     */
    private Context    context;

    public VideoListAdapter(Context context, ArrayList<DownloadedVideo> videos)
    {
        this.context = context;
        this.videos = videos;
    }
    /**
     * Turns a byte count into text with two decimals, dividing by 1024 at each unit step. The MB
     * and GB checks sit inside the KB branch, so 500 gives "500.00" with no unit, 1536 gives "1.50
     * KB" and 3221225472 gives "3.00 GB". GB is the last unit, so anything larger keeps growing in
     * GB.
     */
    public String formatSize(long size)
    {
        String type = null;
        double double_kb = (double) size;
        if (double_kb >= 1024)
        {
            double_kb = double_kb / 1024;
            type = " KB";

            if (double_kb >= 1024)
            {
                double_kb = double_kb / 1024;
                type = " MB";
            }
            if (double_kb >= 1024)
            {
                double_kb = double_kb / 1024;
                type = " GB";
            }
        }

        // String.format uses the default locale, so the decimal separator may be a comma on some
        // devices.
        String kb_afterFormat = String.format("%.02f", double_kb);
        StringBuilder mySize = new StringBuilder(kb_afterFormat);
        if (type != null)
        {
            mySize.append(type);
        }

        return mySize.toString();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int arg1)
    {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params be resolved.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_recent_downloaded, parent, false);
        return new VideoViewHolder(view);
    }

    public void removeItem(int position)
    {
        // The index must still be in range, because ArrayList.remove throws on a stale one.
        videos.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift up, but their listeners still hold the index they were
        // bound with, so they are rebound to capture their new index.
        notifyItemRangeChanged(position, videos.size());
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position)
    {
        // position holds only for this bind; the listeners below capture it as currentPosition and
        // reuse it whenever they are clicked later.
        final DownloadedVideo video = videos.get(position);
        File file = video.getFile();
        holder.nameView.setText(file.getName());
        long date = file.lastModified();
        // Both formatters are built on every bind. hh is a 12-hour clock with no AM/PM marker, so
        // a time of 14:05 shows as 02:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy");
        SimpleDateFormat time_format = new SimpleDateFormat("hh:mm");
        holder.dateView.setText(simpleDateFormat.format(date) + " " + time_format.format(date));

        long length = file.length();
        holder.sizeView.setText(formatSize(length));

        try
        {
            // Each bind starts a new background task. The holder it writes to may be rebound to
            // another row before the task finishes, so the picture view keeps the file it now
            // shows and a late task leaves it alone.
            holder.pictureView.setTag(file);
            new ThumbnailTask(holder, file).execute();
        }
        catch (Exception ex)
        {

        }

        final int currentPosition = position;
        holder.videoFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (video != null)
                {
                    Bundle bundle = new Bundle();
                    // The whole DownloadedVideo travels as a Serializable extra, and position is
                    // the index this row had when it was bound.
                    bundle.putSerializable("EXTRA_VIDEO_DATA", video);
                    bundle.putInt("position", currentPosition);

                    Intent intent = new Intent(context, PlayVideoActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

        holder.moreView.setColorFilter(ContextCompat.getColor(context, R.color.white));
        holder.moreView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The popup and the rename dialog builder are built fresh on each tap of the more
                // icon.
                PopupMenu popup = new PopupMenu(context, holder.moreView);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.option_more, popup.getMenu());

                final AlertDialog.Builder builder_rename = new AlertDialog.Builder(context);
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Looked up at click time by the index captured at bind time, so it is
                        // whatever the list holds at that index now; the delete branch keeps this
                        // object for its dialog.
                        final DownloadedVideo selected = videos.get(currentPosition);
                        switch (item.getItemId())
                        {
                            case R.id.action_menu_share:
                                try
                                {
                                    DownloadedVideo shared = videos.get(currentPosition);
                                    if (shared != null)
                                    {
                                        File file = shared.getFile();
                                        // If the file is gone, nothing happens and the menu just
                                        // closes; any exception in this branch is swallowed the
                                        // same way.
                                        if (file.exists())
                                        {
                                            // ACTION_SEND with a file Uri and an mp4 type; the
                                            // chooser lets the user pick the receiving app.
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            Uri uri = Uri.fromFile(file);

                                            String content = "Enjoy the Video";
                                            intent.setType("video/mp4");
                                            intent.putExtra(Intent.EXTRA_SUBJECT, "Video");
                                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                                            intent.putExtra(Intent.EXTRA_TEXT, content);
                                            context.startActivity(Intent.createChooser(intent, "Share Via"));
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {

                                }
                                break;

                            case R.id.action_menu_delete:
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Delete Video");
                                builder.setMessage("Do you delete this video?");
                                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        DownloadedVideo video = selected;
                                        try
                                        {
                                            // Deletes by the path of the file captured when the
                                            // menu item was chosen. The list entry is removed only
                                            // when the file is really deleted; otherwise a failure
                                            // toast leaves the row in place.
                                            if (video != null)
                                            {
                                                File file = new File(selected.getFile().getPath());
                                                if (file.delete())
                                                {
                                                    Toast.makeText(context, context.getResources().getString(R.string.delete_sucess), Toast.LENGTH_LONG).show();
                                                    // removeItem already notifies the removal
                                                    removeItem(currentPosition);
                                                }
                                                else
                                                    Toast.makeText(context, context.getResources().getString(R.string.delete_unsucess), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        catch (Exception ex)
                                        {

                                        }
                                    }
                                });
                                // A null listener makes Cancel simply dismiss the dialog.
                                builder.setNegativeButton("Cancel", null);
                                builder.create().show();
                                break;

                            case R.id.action_menu_rename:
                                LayoutInflater inflater_rename = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // The dialog body is inflated without a parent because the dialog
                                // attaches it through setView.
                                View view_rename = inflater_rename.inflate(R.layout.row_rename, null);
                                final EditText et_rename = (EditText) view_rename.findViewById(R.id.et_rename);
                                final File video_rename = videos.get(currentPosition).getFile();

                                builder_rename.setTitle("Rename");
                                builder_rename.setView(view_rename);
                                if (video_rename.exists())
                                {
                                    String video_title = video_rename.getName();
                                    String title = "";
                                    // Only names ending in .mp4 are prefilled, cut at the last
                                    // dot: "clip.v2.mp4" shows "clip.v2", while "clip.mkv" leaves
                                    // the field empty.
                                    if (video_title.endsWith(".mp4"))
                                    {
                                        title = video_title.substring(0, video_title.lastIndexOf("."));
                                    }
                                    et_rename.setText(title);
                                    // Selecting all the text on focus lets the user replace the
                                    // old title in one go.
                                    et_rename.setSelectAllOnFocus(true);
                                }
                                builder_rename.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Surrounding spaces are trimmed, so an entry of only
                                        // spaces counts as empty.
                                        String new_name = et_rename.getText().toString().trim();
                                        if (new_name.equals(""))
                                            Toast.makeText(context, "Please enter a name", Toast.LENGTH_LONG).show();
                                        else
                                        {
                                            boolean rename_success = false;
                                            File file = videos.get(currentPosition).getFile();
                                            // .mp4 is added when missing, so typing "holiday"
                                            // renames to "holiday.mp4", and "holiday.mp4" stays as
                                            // it is.
                                            if (!new_name.endsWith(".mp4"))
                                                new_name += ".mp4";
                                            if (file.exists())
                                            {
                                                // The target folder is built from external storage
                                                // plus the package name, not from the current file's
                                                // own folder, so renameTo moves the file into that
                                                // folder. renameTo reports failure by returning
                                                // false instead of throwing.
                                                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + context.getPackageName());
                                                File file_new = new File(dir, new_name);
                                                // An existing file of that name is never
                                                // overwritten; rename_success then stays false, so
                                                // the failure toast follows the name-exists toast.
                                                if (!file_new.exists())
                                                    rename_success = file.renameTo(file_new);
                                                else
                                                    Toast.makeText(context, "File name already exists,Please put other name", Toast.LENGTH_LONG).show();
                                                if (rename_success)
                                                {
                                                    Toast.makeText(context, "You has changed successfully", Toast.LENGTH_LONG).show();
                                                    // The same DownloadedVideo now points at the new
                                                    // file, and notifyItemChanged rebinds the row so its
                                                    // name, date, size, thumbnail and picture tag follow
                                                    // it.
                                                    videos.get(currentPosition).setFile(file_new);
                                                    notifyItemChanged(currentPosition);
                                                }
                                                else
                                                    Toast.makeText(context, "Occured, Rename unsuccessfully,Please try again or check full memory", Toast.LENGTH_LONG).show();
                                            }
                                            else
                                                Toast.makeText(context, "Occured,This folder not exists", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                builder_rename.setNegativeButton("Cancel", null);

                                builder_rename.create().show();
                                break;
                        }
                        // Returning true marks every menu click as handled, including ids that the
                        // switch does not match.
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return videos.size();
    }

    /**
     * Static, so a holder keeps no reference to the adapter; each view is looked up once per
     * inflated row and reused across binds.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout itemLayout;
        private FrameLayout videoFrame;
        private TextView nameView;
        private TextView sizeView;
        private TextView dateView;
        private TextView typeView;
        private TextView durationView;
        private ImageView pictureView;
        private ImageView moreView;

        public VideoViewHolder(View view)
        {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            sizeView = (TextView) view.findViewById(R.id.tv_kb);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            pictureView = (ImageView) view.findViewById(R.id.img_picture);
            moreView = (ImageView) view.findViewById(R.id.img_more);
            videoFrame = (FrameLayout) view.findViewById(R.id.ll_frame_video);
            typeView = (TextView) view.findViewById(R.id.tv_type);
            durationView = (TextView) view.findViewById(R.id.tv_time_duration);
        }
    }

    /**
     * Carries the holder and file captured at bind time. The Bitmap progress type is what lets the
     * result reach the main thread before the task ends.
     */
    public class ThumbnailTask extends AsyncTask<Void, Bitmap, Void>
    {
        private VideoViewHolder holder;
        private File file;

        public ThumbnailTask(VideoViewHolder holder, File file)
        {
            this.holder = holder;
            this.file = file;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Runs on a worker thread. createVideoThumbnail returns null when no frame can be
            // decoded, and that null falls through to the logo below.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            // publishProgress delivers the bitmap to onProgressUpdate on the main thread, the only
            // thread allowed to touch the view.
            publishProgress(thumbnail);
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values)
        {
            // File.equals compares paths, so the result applies only while the holder still shows
            // this exact path. After a rebind to another row, or after a rename, the tag no longer
            // matches and the bitmap is dropped.
            if (!file.equals(holder.pictureView.getTag()))
            {
                return;
            }
            if (values[0] != null)
            {
                holder.pictureView.setImageBitmap(values[0]);
            }
            else
            {
                holder.pictureView.setImageResource(R.mipmap.logo);
            }
        }
    }
}
