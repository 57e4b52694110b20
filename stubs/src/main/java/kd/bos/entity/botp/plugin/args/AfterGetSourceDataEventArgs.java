// Stand-in for the host platform: the event after a conversion read its source data (the stand-in's push does not
// fire it; a plug-in's handler is only reached through its own super calls).
package kd.bos.entity.botp.plugin.args;

public class AfterGetSourceDataEventArgs {
}
