package util.sequences;

/**
 * Declares nothing itself. It only sits under Sequences.
 */
public abstract class SequencesBase {
}
