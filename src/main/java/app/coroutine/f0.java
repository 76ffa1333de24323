package app.coroutine;

/** The heap that an e0_2 node belongs to. */
public interface f0 {
}
