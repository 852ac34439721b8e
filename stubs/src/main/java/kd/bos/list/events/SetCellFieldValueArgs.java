// Stand-in for the platform's kd.bos.list.events.SetCellFieldValueArgs: a list row being shown.
package kd.bos.list.events;

public class SetCellFieldValueArgs {
}
