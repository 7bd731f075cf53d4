/*
 * Stores string entries as two parallel lists, keys and data, kept at matching indexes by add.
 * Lookup by key walks from the end, so when a key was added twice the newest value wins; a missing
 * key yields an empty string.
 */
package co.telvavia.vixt.supportingFiles;

import java.util.concurrent.CopyOnWriteArrayList;

public class KeyDataPair {

    private CopyOnWriteArrayList<String> key= new CopyOnWriteArrayList<String>();
    private CopyOnWriteArrayList<String> data = new CopyOnWriteArrayList<String>();

    public int getDataSize(){
        return data.size();
    }


    public void add(String newKey, String newData){
        key.add(newKey);
        data.add(newData);
    }

    public Integer getSize(){
        return key.size();
    }

    /**
     * With keys a, b, a added in that order, get("a") returns the third value.
     */
    public String get(String wantedKey){
        for(int i = getSize()-1; i>=0;i--){
            if(key.get(i).equals(wantedKey)){
                return data.get(i);
            }
        }
        return "";
    }

    public String getKey(Integer i){
        return key.get(i);
    }

    public String getData(Integer i){return data.get(i);}
}
