/*
 * Holds one row of the private table in memory; the constructor takes values in the order
 * DatabasePrivate reads its columns, and the getters feed them back into inserts and updates.
 */
package co.telvavia.vixt.supportingFiles.DB;

public class DatabasePrivateAdapter
{
    long id;
    String title;
    String src;
    /**
     * A value of 0 is what DatabasePrivate treats as not uploaded.
     */
    long serverId;


    public int published;

    public DatabasePrivateAdapter(long id, long serverId, String title, String src, int published)
    {
        this.id = id;
        this.title = title;
        this.src = src;
        this.serverId = serverId;
        this.published = published;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSrc() {
        return this.src;
    }

    public long getServerId() {
        return this.serverId;
    }

    public int getPublished() {
        return this.published;
    }
}
