/*
 * Callback receiving a string result once a task finishes.
 */
package pl.lorriro.plant.library;

public interface IFStringTask {
    void onTaskCompleted(String result);
}
