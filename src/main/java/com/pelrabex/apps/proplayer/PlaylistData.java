/*
 * Describes one saved playlist by name. The constructor builds the file path as
 * CUSTOM_PLAYLISTS_PATH + name + ".pplist" and then reads the file right away to set the song
 * count, adding up the total duration in length along the way.
 */
package com.pelrabex.apps.proplayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class PlaylistData
{
    String name;
    String path;
    int songs=0;
    int length;

    public PlaylistData(String name)
    {
        this.name = name;
        this.path = Constants.CUSTOM_PLAYLISTS_PATH +name+".pplist";
        songs = getSongsCount();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getLength() {
        return length;
    }

    /**
     * A missing or unreadable file leaves the empty list, which gives 0. Durations are added onto
     * length, which is 0 when the constructor calls this.
     */
    public int getSongsCount()
    {

        ArrayList<Song> list = new ArrayList<>();
        try
        {

            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path));
            list = (ArrayList<Song>)ois.readObject();
            ois.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        for(Song s :list )
        {
            try {
                length += Integer.parseInt(s.getDuration());
            }
            catch(NumberFormatException e)
            {
                // songs without a numeric duration are not counted
            }
        }
        return list.size();
    }
}
