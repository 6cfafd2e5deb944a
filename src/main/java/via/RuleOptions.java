package via;

/**
 * Options of a vulnerability rule; none are defined.
 */
public class RuleOptions {
}
