package solver;

/**
 * Shared state of one solver, handed to each row it creates.
 */
public class KnowledgeBase {
}
