/*
 * Contract for adapters whose data can be reloaded on demand through refresh().
 */
package app.project.adapters;

public interface RefreshableAdapter {
	public void refresh();
}
