package view;

import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;

/**
 * TextFormatter filter that accepts an edit only if the whole new text matches the pattern.
 */
public class PatternFilter implements UnaryOperator<TextFormatter.Change>
{
	private final Pattern pattern;

	public PatternFilter(Pattern pattern)
	{
		this.pattern = pattern;
	}

	@Override
	public TextFormatter.Change apply(TextFormatter.Change change)
	{
		return pattern.matcher(change.getControlNewText()).matches() ? change : null;
	}
}
