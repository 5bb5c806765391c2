/*
 * Lists the JPG and MP4 files in the camera save directory with thumbnails and opens a tapped file
 * in another app through a FileProvider URI. onCreate fills mediaFiles once, then a background
 * ThumbnailTask decodes a thumbnail per file into the thumbnails array, keyed by list position.
 * Rows drawn before their thumbnail exists set needsRefresh; the worker then posts a message, and
 * handleMessage, on the main thread, redraws the list and clears the flag.
 */
package telvezo.app.usbcamera;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SaveFileListActivity extends ListActivity implements Handler.Callback {
  /**
   * Its count, items and ids come straight from mediaFiles, so a position indexes both that list
   * and the thumbnails array.
   */
  private class FileListAdapter extends ArrayAdapter<File> {
    private final LayoutInflater inflater;

    public FileListAdapter(Context context, int listId) {
      super(context, listId, mediaFiles);
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public long getItemId(int position) {
      // Positions past the end give -1, e.g. position 5 with five files.
      return mediaFiles.size() <= position ? -1 : position;
    }

    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
      if (convertView == null) {
        convertView = this.inflater.inflate(RD.layout("list"), null);
      }
      ((TextView) convertView.findViewById(RD.id("cell_text"))).setText(
          mediaFiles.get(position).getName());
      Bitmap thumbnail;
      // Locked because the worker thread writes this array while rows are drawn.
      synchronized (thumbnails) {
        thumbnail = thumbnails.get(position);
      }
      if (thumbnail == null) {
        // A recycled row loses the image of the file it showed before.
        ((ImageView) convertView.findViewById(RD.id("cell_image"))).setImageDrawable(null);
        needsRefresh = true;
      } else {
        ((ImageView) convertView.findViewById(RD.id("cell_image")))
            .setImageBitmap(thumbnail);
      }
      return convertView;
    }

    public File getItem(int position) {
      return mediaFiles.size() <= position ? null : mediaFiles.get(position);
    }

    public int getCount() {
      return mediaFiles.size();
    }
  }

  private class ThumbnailTask {
    private boolean finished;

    /**
     * Runs on the executor thread: it generates every thumbnail, then posts a follow-up to the
     * main thread.
     */
    private class CompletionPoster implements Runnable {
      private final Handler handler = new Handler(Looper.getMainLooper());

      CompletionPoster() {
      }

      private ThumbnailTask outerTask() {
        return ThumbnailTask.this;
      }

      public void run() {
        onPreExecute();
        Integer result = generateThumbnails();
        // The shown generateThumbnails returns 0 on every path, so the follow-up is posted;
        // finished is still false there, so onRetry, empty here, runs.
        if (result.intValue() == 0) {
          this.handler.post(() -> {
            if (!outerTask().finished) {
              outerTask().onRetry();
            } else {
              outerTask().markFinished();
            }
          });
        }
      }
    }

    ThumbnailTask() {
    }

    void markFinished() {
      this.finished = true;
    }

    /**
     * Loop index i is the list position, so a skipped file leaves no thumbnail at that key.
     * indexOf greater than 0 needs the suffix after the first character, so "A.JPG" matches at
     * index 1 but a name that is just ".JPG" does not.
     */
    protected Integer generateThumbnails() {
      for (int i = 0; i < mediaFiles.size(); i++) {
        File file = mediaFiles.get(i);
        String fname = file.getName().toUpperCase(Locale.ENGLISH);
        Bitmap b;
        if (fname.indexOf(JPG_SUFFIX) > 0) {
          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inPreferredConfig = Bitmap.Config.RGB_565;
          // Decodes at a tenth of each side in 16-bit color, keeping a large photo small in
          // memory.
          opts.inSampleSize = 10;
          b = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } else if (fname.indexOf(".MP4") > 0) {
          b = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
        } else {
          continue;
        }
        synchronized (thumbnails) {
          thumbnails.put(i, b);
        }
        // Only sends while a row was drawn without its image; handleMessage ignores msg.what.
        if (needsRefresh) {
          Message msg = Message.obtain();
          msg.what = 1;
          handler.sendMessage(msg);
        }
      }
      return 0;
    }

    public void start() {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute(new CompletionPoster());
      // Shutting down after submitting lets the single worker thread end once the task finishes.
      executor.shutdown();
    }

    protected void onRetry() {
    }

    protected void onPreExecute() {
    }
  }

  private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";
  private static final String JPG_SUFFIX = ".JPG";
  private static final String MP4_SUFFIX = ".MP4";
  private FileListAdapter adapter;
  private Handler handler;
  /**
   * Volatile because rows set it on the main thread while the worker reads it.
   */
  private volatile boolean needsRefresh = false;
  private final CameraController state = CameraController.getInstance();
  /**
   * Keyed by position in mediaFiles and guarded by synchronizing on itself.
   */
  private final SparseArray<Bitmap> thumbnails = new SparseArray<>();
  private final ArrayList<File> mediaFiles = new ArrayList<>();

  private void loadThumbnails() {
    new ThumbnailTask().start();
  }

  private Uri getFileUri(String path) {
    File newFile = new File(path);
    // The authority is the package name plus ".fileprovider"; getUriForFile throws if no provider
    // with that authority covers the file.
    return FileProvider.getUriForFile(this, getPackageName() + FILE_PROVIDER_SUFFIX, newFile);
  }

  public boolean handleMessage(@NonNull Message msg) {
    // Several queued messages collapse into one redraw: after the first clears the flag, the rest
    // return at once.
    if (!this.needsRefresh) {
      return true;
    }
    this.adapter.notifyDataSetChanged();
    this.needsRefresh = false;
    return true;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    File pathFile = new File(CameraController.SAVE_ROOT_PATH);
    // With no directory, no listing or no media files, the list stays empty and no handler or
    // thumbnail work is started.
    if (pathFile.exists() && pathFile.isDirectory()) {
      File[] files = pathFile.listFiles();
      if (files != null) {
        // Position indexes mediaFiles, which is filled further down in this same onCreate.
        getListView().setOnItemClickListener((parent, view, position, id) -> {
          File f = mediaFiles.get(position);
          if (f == null) {
            return;
          }
          String fname = f.getName().toUpperCase(Locale.ENGLISH);
          // contains matches the suffix anywhere in the uppercased name, so "a.jpg" and "A.JPG"
          // are both opened.
          if (fname.contains(JPG_SUFFIX) || fname.contains(MP4_SUFFIX)) {
            Uri fileUri = getFileUri(f.getAbsolutePath());
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            if (fname.contains(JPG_SUFFIX)) {
              i.setDataAndType(fileUri, "image/*");
            } else if (fname.contains(MP4_SUFFIX)) {
              i.setDataAndType(fileUri, "video/*");
            }
            // Grants the receiving app access to the content URI so it can open the file.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(i);
          }
        });
        for (File file : files) {
          if (file.isFile()) {
            String upperName = file.getName().toUpperCase(Locale.ENGLISH);
            // Uppercasing with the English locale makes the suffix test case-insensitive whatever
            // the device locale.
            if (upperName.contains(JPG_SUFFIX) || upperName.contains(MP4_SUFFIX)) {
              mediaFiles.add(file);
            }
          }
        }
        if (this.mediaFiles.size() > 0) {
          FileListAdapter fileListAdapter = new FileListAdapter(this, RD.layout("list"));
          this.adapter = fileListAdapter;
          setListAdapter(fileListAdapter);
          this.handler = new Handler(this);
          loadThumbnails();
        }
      }
    }
  }
}
