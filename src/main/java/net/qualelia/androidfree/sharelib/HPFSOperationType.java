/*
 * Lists the kinds of file-system operation an HPFSOperation can carry, each paired with a short
 * lowercase label that getPrintableName returns.
 */
package net.qualelia.androidfree.sharelib;

public enum HPFSOperationType {
    NONE("none"), 
    STAT("info"), 
    LISTFILES("list files"), 
    DOWNLOAD("download"), 
    UPLOAD("upload"), 
    DELETE("delete"), 
    MOVE("move"), 
    COPY("copy"), 
    CREATEDIRECTORY("create directory");
    
    private HPFSOperationType(String pname) {
        printableName = pname;
    }

    public String getPrintableName() {
        return printableName;
    }

    private String printableName;
}
