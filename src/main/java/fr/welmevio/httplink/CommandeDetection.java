/*
 * Holds a detection on/off flag, off by default, with category 1.
 */
package fr.welmevio.httplink;

public class CommandeDetection {
    public boolean mbActiveDetection;
    public int mCategorie;

    public CommandeDetection(){
        mbActiveDetection = false;
        mCategorie = 1;
    }
}
