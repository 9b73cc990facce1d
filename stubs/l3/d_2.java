package l3;

/**
 * Stand-in for the Play services client settings (ClientSettings), handed to a client builder
 * (j3.a_2.a_3). The project's only builder reads nothing from them.
 */
public final class d_2 {

    private d_2() {
    }
}
