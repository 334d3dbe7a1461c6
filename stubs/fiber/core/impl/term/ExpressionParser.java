/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.term;

import fiber.core.api.term.Term;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads an expression into unbound terms. Precedence, loosest first: ||, &&, !, comparisons
 * (== != < <= > >= like), + -, * /, unary -. Names come out as NameReference. Each term's text is
 * the part of the input it was read from (a parenthesized term keeps its parentheses).
 */
public class ExpressionParser
{
    private static final List<String> COMPARISONS = Arrays.asList("==", "!=", "<=", ">=", "<", ">");

    private final String text;
    private int pos;

    private ExpressionParser(String text)
    {
        this.text = text;
    }

    /** The term of the text; IllegalArgumentException with the reason when it is no expression. */
    public static Term parse(String text)
    {
        ExpressionParser parser = new ExpressionParser(text);
        Term term = parser.or();
        parser.skipBlanks();
        if (parser.pos < text.length())
            throw parser.error("unexpected '" + text.substring(parser.pos) + "'");
        return term;
    }

    private Term or()
    {
        int start = skipBlanks();
        Term left = and();
        while (accept("||"))
            left = binary(start, "||", left, and());
        return left;
    }

    private Term and()
    {
        int start = skipBlanks();
        Term left = not();
        while (accept("&&"))
            left = binary(start, "&&", left, not());
        return left;
    }

    private Term not()
    {
        int start = skipBlanks();
        if (text.startsWith("!", pos) && !text.startsWith("!=", pos))
        {
            pos++;
            Term operand = not();
            return new OperationImpl(text.substring(start, pos).trim(), "!", list(operand));
        }
        return comparison();
    }

    private Term comparison()
    {
        int start = skipBlanks();
        Term left = additive();
        skipBlanks();
        for (String op : COMPARISONS)
            if (accept(op))
                return binary(start, op, left, additive());
        if (text.regionMatches(true, pos, "like", 0, 4) && !isNamePart(pos + 4))
        {
            pos += 4;
            return binary(start, "like", left, additive());
        }
        return left;
    }

    private Term additive()
    {
        int start = skipBlanks();
        Term left = multiplicative();
        while (true)
        {
            if (accept("+"))
                left = binary(start, "+", left, multiplicative());
            else if (accept("-"))
                left = binary(start, "-", left, multiplicative());
            else
                return left;
        }
    }

    private Term multiplicative()
    {
        int start = skipBlanks();
        Term left = unary();
        while (true)
        {
            if (accept("*"))
                left = binary(start, "*", left, unary());
            else if (accept("/"))
                left = binary(start, "/", left, unary());
            else
                return left;
        }
    }

    private Term unary()
    {
        int start = skipBlanks();
        if (accept("-"))
        {
            Term operand = unary();
            return new OperationImpl(text.substring(start, pos).trim(), "-", list(operand));
        }
        return primary();
    }

    private Term primary()
    {
        int start = skipBlanks();
        if (pos >= text.length())
            throw error("missing operand");
        char c = text.charAt(pos);
        if (c == '(')
        {
            pos++;
            Term inner = or();
            if (!accept(")"))
                throw error("missing ')'");
            return withText(inner, text.substring(start, pos));
        }
        if (c == '\'' || c == '"')
            return string(c);
        if (Character.isDigit(c))
        {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            String number = text.substring(start, pos);
            try
            {
                if (number.contains("."))
                    return new LiteralImpl(number, new BigDecimal(number));
                return new LiteralImpl(number, Long.valueOf(number));
            }
            catch (NumberFormatException e)
            {
                throw error("bad number '" + number + "'");
            }
        }
        if (!Character.isJavaIdentifierStart(c))
            throw error("unexpected '" + c + "'");
        while (isNamePart(pos) || (pos < text.length() && text.charAt(pos) == '.'))
            pos++;
        String name = text.substring(start, pos);
        if (name.endsWith(".") || name.contains(".."))
            throw error("bad name '" + name + "'");
        if (name.equals("true") || name.equals("false"))
            return new LiteralImpl(name, Boolean.valueOf(name));
        if (name.equals("null"))
            return new LiteralImpl(name, null);
        return new NameReference(name);
    }

    private Term string(char quote)
    {
        int start = pos++;
        StringBuilder value = new StringBuilder();
        while (true)
        {
            if (pos >= text.length())
                throw error("unterminated text");
            char c = text.charAt(pos++);
            if (c == quote)
            {
                if (pos < text.length() && text.charAt(pos) == quote)
                    pos++;
                else
                    break;
            }
            value.append(c);
        }
        return new LiteralImpl(text.substring(start, pos), value.toString());
    }

    /** The same term read again from its text in parentheses. */
    private Term withText(Term term, String newText)
    {
        if (term instanceof OperationImpl)
        {
            OperationImpl op = (OperationImpl) term;
            return new OperationImpl(newText, op.getOperator(), new ArrayList<Term>(op.getOperands()));
        }
        if (term instanceof LiteralImpl)
            return new LiteralImpl(newText, ((LiteralImpl) term).getValue());
        return term;
    }

    private Term binary(int start, String op, Term left, Term right)
    {
        return new OperationImpl(text.substring(start, pos).trim(), op, list(left, right));
    }

    private static List<Term> list(Term... terms)
    {
        return new ArrayList<Term>(Arrays.asList(terms));
    }

    private boolean isNamePart(int i)
    {
        return i < text.length() && Character.isJavaIdentifierPart(text.charAt(i));
    }

    private boolean accept(String token)
    {
        skipBlanks();
        if (!text.startsWith(token, pos))
            return false;
        pos += token.length();
        return true;
    }

    private int skipBlanks()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
        return pos;
    }

    private IllegalArgumentException error(String reason)
    {
        return new IllegalArgumentException("Bad expression '" + text + "': " + reason + " at " + pos);
    }
}
