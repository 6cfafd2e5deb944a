package via;

public class AstContext {
}
