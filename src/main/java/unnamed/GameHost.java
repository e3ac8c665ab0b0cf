package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs one script file from /script/NAME.txt. A file holds functions:
 *
 * <pre>
 * function main
 *   command 12 "text" true
 * end
 * </pre>
 *
 * Each line pushes its arguments left to right and then hands its command to the handler, which
 * pops them, so the last argument comes off first. A handler may push a result for the next
 * command. Lines starting with # are comments. A missing function does nothing, and the arguments
 * of a command that the handler does not take are dropped.
 */
public final class GameHost {
    public String name;
    public GameScreen handler;
    private Hashtable functions = new Hashtable();
    private Vector stack = new Vector();
    private int pops;

    public GameHost(String name, GameScreen handler) {
        this.name = name;
        this.handler = handler;
        try {
            String text = TextRenderer.readText("/script/" + name + ".txt");
            if (text == null) {
                Logger.log("no script " + name);
                return;
            }
            parse(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parse(String text) {
        Vector body = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("function ")) {
                body = new Vector();
                this.functions.put(line.substring(9).trim(), body);
            } else if (line.equals("end")) {
                body = null;
            } else if (body != null) {
                Vector words = split(line);
                Object[] parts = new Object[words.size()];
                words.copyInto(parts);
                body.addElement(parts);
            }
        }
    }

    /**
     * Splits one line into its command and typed arguments: Integer, String or Boolean.
     */
    private static Vector split(String line) {
        Vector words = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c <= ' ') {
                i++;
            } else if (c == '"') {
                StringBuffer s = new StringBuffer();
                for (i++; i < n && line.charAt(i) != '"'; i++) {
                    c = line.charAt(i);
                    if (c == '\\' && i + 1 < n) {
                        c = line.charAt(++i);
                        if (c == 'n') {
                            c = '\n';
                        }
                    }
                    s.append(c);
                }
                i++;
                words.addElement(s.toString());
            } else {
                int j = i;
                while (j < n && line.charAt(j) > ' ') {
                    j++;
                }
                String word = line.substring(i, j);
                i = j;
                if (words.size() == 0) {
                    words.addElement(word);
                } else if (word.equals("true") || word.equals("false")) {
                    words.addElement(word.equals("true") ? Boolean.TRUE : Boolean.FALSE);
                } else {
                    words.addElement(Integer.valueOf(word));
                }
            }
        }
        return words;
    }

    /**
     * Runs the function to its end before returning.
     */
    public void call(String function) {
        Vector body = (Vector) this.functions.get(function);
        if (body == null) {
            return;
        }
        for (int i = 0; i < body.size(); i++) {
            Object[] line = (Object[]) body.elementAt(i);
            int base = this.stack.size();
            for (int k = 1; k < line.length; k++) {
                this.stack.addElement(line[k]);
            }
            this.pops = 0;
            if (this.handler != null) {
                this.handler.callApi(this, (String) line[0]);
            }
            // arguments the handler left behind are dropped; results it pushed stay on top
            for (int k = line.length - 1 - this.pops; k > 0; k--) {
                this.stack.removeElementAt(base);
            }
        }
    }

    public void invoke(String function) {
        call(function);
    }

    private Object pop() {
        Object top = this.stack.lastElement();
        this.stack.removeElementAt(this.stack.size() - 1);
        this.pops++;
        return top;
    }

    public String popString() {
        return (String) pop();
    }

    public String readString() {
        return popString();
    }

    public int readInt() {
        return ((Integer) pop()).intValue();
    }

    public int getIntResult() {
        return readInt();
    }

    public boolean readBoolean() {
        return ((Boolean) pop()).booleanValue();
    }

    public void pushString(String s) {
        this.stack.addElement(s);
    }

    public void pushInt(int v) {
        this.stack.addElement(new Integer(v));
    }

    public void pushBoolean(boolean b) {
        this.stack.addElement(b ? Boolean.TRUE : Boolean.FALSE);
    }
}
