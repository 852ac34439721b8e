// Stand-in for the platform's kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs: the event
// after the source fields a conversion reads are chosen (here the source bills are read whole).
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {
}
