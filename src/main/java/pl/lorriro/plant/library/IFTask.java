/*
 * Callback receiving an SPResult once a request finishes; SPSender may pass null when no server
 * response exists.
 */
package pl.lorriro.plant.library;

public interface IFTask {
    void onTaskCompleted(SPResult result);
}
