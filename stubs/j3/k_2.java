package j3;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Play services call result (Result): anything that carries a Status.
 */
public interface k_2 {

    Status x();
}
