/*
 * The Videos tab of MenuMainActivity: lists every file in <external storage>/<package name>/ as a
 * DownloadedVideo in a two-column grid through VideoListAdapter, as VideoDownloaderActivity does,
 * or shows the no-videos message when there is none.
 */
package vn.obvirex.msocialvideodownloader.download;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import vn.obvirex.msocialvideodownloader.DownloadedVideo;
import vn.obvirex.msocialvideodownloader.R;
import vn.obvirex.msocialvideodownloader.a.VideoListAdapter;

/**
 * Builds its view from scratch on every onCreateView by scanning the storage folder, so the list
 * shows the folder as it is at that moment and nothing is kept in fields; a file added later
 * appears only once the view is created again.
 */
public class VideoListFragment extends Fragment {

    public static VideoListFragment newInstance() {
        return new VideoListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        ArrayList<DownloadedVideo> videos = new ArrayList<>();
        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + getActivity().getPackageName() + File.separator);
        File[] files = directory.listFiles();
        // listFiles() returns null when the folder is missing or can't be read, so that case falls
        // through to the empty message instead of throwing.
        if (files != null) {
            // Every entry becomes a video, subfolders included, since nothing filters by type.
            for (File file : files) {
                DownloadedVideo video = new DownloadedVideo();
                video.setFile(file);
                videos.add(video);
            }
        }
        TextView emptyText = (TextView) view.findViewById(R.id.tv_exits_video);
        if (videos.isEmpty()) {
            // In this branch the grid never gets a layout manager or adapter, so only the message
            // shows.
            emptyText.setText(getResources().getString(R.string.no_found_video));
        } else {
            emptyText.setVisibility(View.GONE);
            RecyclerView videoList = (RecyclerView) view.findViewById(R.id.recycler_view);
            videoList.setHasFixedSize(true);
            // With two columns, five files fill three rows, the last holding one cell.
            videoList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            videoList.setAdapter(new VideoListAdapter(getActivity(), videos));
        }
        return view;
    }
}
