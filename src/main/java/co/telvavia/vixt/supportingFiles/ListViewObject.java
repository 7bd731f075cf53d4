/*
 * Holds one list row's data: title, thumbnail path, id, and a public flag; the adapter hides
 * sharing when videoPublic exceeds zero.
 */
package co.telvavia.vixt.supportingFiles;

public class ListViewObject {

    public String title;
    public String src;
    public long id;
    public int videoPublic;

    public ListViewObject(String title, String src, long id, int videoPublic){
        this.title = title;
        this.src = src;
        this.id = id;
        this.videoPublic = videoPublic;
    }
}
