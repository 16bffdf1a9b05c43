/*
 * Lists the file paths of all audio entries in the external media store and shows the entry's path
 * in a toast when a row is tapped. onCreate starts a worker thread that runs getAllFolders to fill
 * foldersData, then posts the adapter assignment through a Handler so the ListView is touched only on
 * the UI thread. getAllFolders records one FoldersData per audio row, removes entries with equal
 * paths and sorts the rest by name.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.FoldersAdapter;
import com.pelrabex.apps.proplayer.FoldersData;
import com.pelrabex.apps.proplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FoldersActivity extends AppCompatActivity {
    ListView foldersListView;
    /**
     * Filled on the worker thread and read by the click listener; it holds the deduplicated
     * entries, so a position maps straight to its list row.
     */
    ArrayList<FoldersData> foldersData;
    ArrayList<String> foldersList;
    FoldersAdapter adapter;
    /**
     * Created during construction on the UI thread, so the Runnables it receives run there.
     */
    Handler handler=new Handler();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.folders_activity_layout);
        foldersData=new ArrayList<>();
        foldersListView=(ListView) findViewById(R.id.foldersListView);
        foldersList=new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getAllFolders();
                // The adapter is built after loading finishes, so it sees the complete, sorted
                // list.
                adapter=new FoldersAdapter(getApplicationContext(), foldersData);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        foldersListView.setAdapter(adapter);
                    }
                });
            }
        }).start();

        foldersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(FoldersActivity.this, foldersData.get(position).folderPath, Toast.LENGTH_SHORT).show();
            }
        });

    }
  public  void getAllFolders(){
      ContentResolver songResolver = getContentResolver();
      Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      // A null projection returns every column, and the selection arguments are null, so all
      // external audio rows are read.
      Cursor musicCursor = songResolver.query(uri, null, null, null, null);
      if(musicCursor!=null){
          if(musicCursor.moveToFirst()){
              int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
              int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
              int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
              int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
              // Unlike the getColumnIndex calls, this throws when ALBUM_ID is missing instead of
              // returning -1.
              int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
              int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
              int pathColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

      do{
          String title = musicCursor.getString(titleColoumn);
          String artist = musicCursor.getString(artistColoumn);
          String album = musicCursor.getString(albumColoumn);
          long id = musicCursor.getLong(idColoumn);
          long albumId = musicCursor.getLong(albumArtColoumn);
          String duration = musicCursor.getString(durationColoumn);
          String path = musicCursor.getString(pathColoumn);



          // Both branches record the row's path in the same way; they differ only in what they
          // print.
          if(album!=null){
              foldersData.add(new FoldersData(path));
              foldersList.add(path);

              System.out.println("=====<>"+path);

              System.out.println(title);
              System.out.println(artist);
              System.out.println(album);
          }
          else{
              foldersList.add(path);
              foldersData.add(new FoldersData(path));
              System.out.println(id);
              System.out.println(title);
              System.out.println(artist);
          }

      }while(musicCursor.moveToNext());

          // Removing index j shifts the next entry into j, and the j++ then skips it. The
          // identical second pass removes duplicates that the first one stepped over.
          for (int i=0;i<foldersData.size();i++){
              System.out.println("<><> :"+foldersData.get(i).folderPath);
              for (int j=0;j<foldersData.size();j++){
                  if(i !=j)
                  if(i<foldersData.size() && j<foldersData.size())
                      if(foldersData.get(i).folderPath.equals(foldersData.get(j).folderPath)){
                          foldersData.remove(j);
                      }
              }
          }
          for (int i=0;i<foldersData.size();i++){
              System.out.println("<><> :"+foldersData.get(i).folderPath);
              for (int j=0;j<foldersData.size();j++){
                  if(i !=j)
                  if(i<foldersData.size() && j<foldersData.size())
                      if(foldersData.get(i).folderPath.equals(foldersData.get(j).folderPath)){
                          foldersData.remove(j);
                      }
              }
          }
          System.out.println("<><> :"+foldersData.size());



          }
          musicCursor.close();
          }
          // Runs even when the cursor was null, in which case the list is empty. String.compareTo
          // orders names by character code, so "Z" comes before "a".
          Collections.sort(foldersData, new Comparator<FoldersData>() {
              @Override
              public int compare(FoldersData lhs, FoldersData rhs) {
                  return lhs.name.compareTo(rhs.name);
              }
          });
      }
}
