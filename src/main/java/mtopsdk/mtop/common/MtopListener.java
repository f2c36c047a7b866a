package mtopsdk.mtop.common;

/**
 * Something that hears about a request's progress; see MtopFinishCallback for the finish event.
 */
public interface MtopListener {
}
