package j4;

/**
 * Stand-in for the Play services task library's completion listener (OnCompleteListener).
 */
public interface e_2<T> {

    void a(j_2<T> task);
}
