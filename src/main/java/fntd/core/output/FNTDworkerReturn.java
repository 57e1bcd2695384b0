package fntd.core.output;

/**
 * Return codes of the workflow workers.
 */
public class FNTDworkerReturn {

	public static final Integer ALL_OK = 0;
}
