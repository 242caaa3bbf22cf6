/*
 * Holds the name, info text, URL and file name of one POI download; the constructor sets all four,
 * and afterwards only the name can change.
 */
package com.ralrovik.ralrovik.data;

public class PoiDownloadEntry {
    public PoiDownloadEntry(String name, String info, String url, String file){
        this.name = name;
        this.info = info;
        this.url = url;
        this.filename = file;
    }

    public String getName() {
        return name;
    }

    public String getInfo() { return info; }

    public String getUrl() { return url; }

    public String getFilename() { return filename; }

    public void setName(String name){
        this.name = name;
    }


    private String name;
    private String info;
    private String url;
    private String filename;
}
