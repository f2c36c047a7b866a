package mtopsdk.mtop.common;

/**
 * The state of one call as cache listeners see it. Nothing in this sdk caches answers, so none is
 * ever made.
 */
public class MtopContext {
}
