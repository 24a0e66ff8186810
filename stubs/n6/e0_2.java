// Stand-in for the PlayOn audio-ad kit's impression data (an ad service, not rebuilt).
package n6;

public class e0_2 {
}
