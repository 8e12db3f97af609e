/*
 * Offers context actions for the SQL identifier under the pointer when RSyntaxTextArea asks
 * whether an offset is a link. It finds the token at that offset and, when a parse tree exists,
 * replaces its text with the parsed node's text. It asks DBCompletion for actions, opens a popup
 * listing them, and returns a link result that runs the default action. The popup, the token that
 * opened it and its text area form shared state. mouseMoved and keyReleased close the popup once
 * the pointer leaves that token or the menu shortcut key is no longer held. Wrapped actions also
 * close it after they run.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import com.torvirix.filerunner.completion.CompletionUtils;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.completion.TokenFinder;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.view.core.AggregatedMouseListener;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.IPopupAction;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.core.ThreadUtils;
import com.siggemannen.sql.antler.TSqlParser;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

import org.antlr.v4.runtime.ParserRuleContext;
import org.fife.ui.rsyntaxtextarea.LinkGenerator;
import org.fife.ui.rsyntaxtextarea.LinkGeneratorResult;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLinkGenerator extends KeyAdapter implements LinkGenerator, MouseMotionListener {
/**
 * The open actions popup, or null; it is set and cleared together with triggeredToken and rsta.
 */
private GenericPopup lastPopup;
/**
 * Compared by identity, so moving to any other token object closes the popup.
 */
private Token triggeredToken = null;
private RSyntaxTextArea rsta = null;

private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLinkGenerator.class);

private final DBCompletion completions;
private boolean isInTip;
private AggregatedMouseListener lastListener;


public DefaultLinkGenerator(DBCompletion completions) {
    this.completions = completions;
}


/**
 * Returns null, and closes any popup, when the line has no tokens or no token sits at the offset.
 * It also returns null, leaving any popup open, when no actions exist for the lexeme.
 */
@SuppressWarnings("rawtypes")
@Override
public LinkGeneratorResult isLinkAtOffset(RSyntaxTextArea textArea, final int offs) {
    String lexeme = null;
    int line;
    Document document = textArea.getDocument();
    line = document.getDefaultRootElement().getElementIndex(offs);
    @SuppressWarnings("rawtypes")
    final Token t = ((RSyntaxDocument) document).getTokenListForLine(line);
    if (t == null) {
        killPopup();
        return null;
    }
    final Token curToken = RSyntaxUtilities.getTokenAtOffset(t, offs);
    if (curToken == null) {
        killPopup();
        return null;
    }
    // Pointing at a token other than the one that opened the popup closes it before a new one can
    // be built below.
    if (triggeredToken != null && curToken != triggeredToken) {
        killPopup();
    }
    lexeme = curToken.getLexeme();

    // A parse tree, when present, supplies the node's text in place of the raw token lexeme. For
    // an id inside a larger expression it uses the parent rule's text.
    SQLFile ctx = completions.getParseTree();
    TokenFinder f = null;
    if (ctx != null) {
        f = CompletionUtils.getTokenAtPosition(ctx.getContext(), offs);
        if (f != null && f.getNode() != null) {
            ParserRuleContext rx = f.getRule();
            String text = f.getNode().getText();
            if (CompletionUtils.isInExpression(rx, TSqlParser.RULE_id)) {
                text = rx.getParent().getText();
            }
            lexeme = text;
        }
    }
    // Each action is wrapped so that running it prints any exception and then always closes the
    // popup.
    List<IPopupAction> actions = completions.getActionsForIdentifier(lexeme, f, new ArrayList<>());
    if (actions.size() > 0) {
        List<IPopupAction> actions2 = new ArrayList<>();
        actions.forEach((l) -> {
            actions2.add(new IPopupAction() {

                @Override
                public String getName() {
                    return l.getName();
                }

                @Override
                public Runnable getAction() {
                    return () -> {
                        try {
                            l.getAction().run();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            killPopup();
                        }
                    };
                }

                @Override
                public boolean isDefaultAction() {
                    return l.isDefaultAction();
                }
            });
        });
        // A popup is only built when none is visible, so hovering the same token again reuses it,
        // though a fresh LinkResult is still returned.
        if (lastPopup == null || !lastPopup.isVisible()) {
            triggeredToken = curToken;
            this.rsta = textArea;
            lastPopup = createPopup(textArea, actions2);
        }
        // Picks the first action marked as default, or else the first in the list; the list is
        // known to be non-empty here.
        IPopupAction action = actions2.stream().filter(IPopupAction::isDefaultAction).findFirst()
                .orElse(actions2.get(0));

        return new LinkResult(action.getAction(), curToken.getOffset());
    }


    return null;
}


/**
 * Clears the hover state and disposes the popup, and returns true only if a popup was open. It
 * unwraps the stored mouse listener on a background runner after a 500 ms sleep.
 */
final boolean killPopup() {
    triggeredToken = null;
    rsta = null;
    if (lastPopup != null) {
        if (lastListener != null) {
            AggregatedMouseListener v = lastListener;
            new BackgroundRunner(() -> {
                ThreadUtils.sleep(500);
                v.unwrapListener();
            }).execute();
            lastListener = null;
        }
        lastPopup.dispose();
        lastPopup = null;
        return true;
    }

    return false;
}


/**
 * Creates and shows a popup listing the given actions.
 *
 * @param textArea
 *        The text area over which the link is being hovered.
 */
private GenericPopup createPopup(final RSyntaxTextArea textArea, List<IPopupAction> actions) {
    // Associate the popup with the owning editor.
    Window owner = SwingUtilities.getWindowAncestor(textArea);
    GenericPopup popup = new GenericPopup(owner, textArea, "Actions:", () -> {});

    // Registers this object's keyReleased on the popup too, so releasing the shortcut key there
    // can also close it.
    popup.addKeyboardReleaseListener(this);
    // One wrapper is registered as both mouse and motion listener, and each registration removes
    // itself separately.
    final PopupMouseListenerWrapper wrapper = new PopupMouseListenerWrapper(textArea);
    textArea.addMouseListener(wrapper);
    textArea.addMouseMotionListener(wrapper);
    lastListener = new AggregatedMouseListener(textArea);

    // Finally, show the popup.
    popup.setContents(actions);
    popup.setVisible(true);
    return popup;
}


/**
 * A one-shot listener that removes itself from the text area after its first motion event, and
 * after its first exit or release event.
 */
private final class PopupMouseListenerWrapper extends MouseAdapter {
    private final JComponent comp;


    PopupMouseListenerWrapper(JComponent comp) {
        this.comp = comp;
    }


    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Drag and release events are consumed so that later listeners can see they were already
        // handled.
        e.consume();
        comp.removeMouseMotionListener(this);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        comp.removeMouseMotionListener(this);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        comp.removeMouseListener(this);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        comp.removeMouseListener(this);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        e.consume();
        comp.removeMouseListener(this);
    }
}

/**
 * Link result whose offset is the start of the hovered token.
 */
class LinkResult implements LinkGeneratorResult {


    private final Runnable runnable;

    private final int offset;


    LinkResult(Runnable runnable, final int offset) {
        this.runnable = runnable;
        this.offset = offset;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public HyperlinkEvent execute() {
        // Defers the action to the event dispatch thread and returns null, so no HyperlinkEvent is
        // fired.
        SwingUtilities.invokeLater(runnable);

        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getSourceOffset() {
        return offset;
    }


}

@Override
public void mouseDragged(MouseEvent e) {

}


/**
 * @param e {@inheritDoc}
 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
 */
@Override
public void mouseMoved(MouseEvent e) {
    // With no popup open, the tip flag is reset, so keyReleased cannot be blocked by an earlier
    // position.
    if (lastPopup != null) {
        // The method returns true when the point lies inside the popup's visible tip bounds, so
        // moving within the tip never closes the popup.
        isInTip = hasLeftTheTipBuilding(e.getPoint());
        if (isInTip) {
            return;
        }
        // Releasing the menu shortcut modifier, or pointing at another token or at no token,
        // closes the popup.
        if (commandKeyReleased(e)) {
            killPopup();
        } else if (rsta != null) {
            try {
                org.fife.ui.rsyntaxtextarea.Token t = rsta.viewToToken(new Point(e.getX(), e.getY()));
                if (t == null || t != triggeredToken) {
                    killPopup();
                }
            } catch (Exception ex) {
                LOGGER.error("Error occured while processing token", ex);
            }
        }
    } else {
        isInTip = false;
    }
}


/**
 * The popup's tip bounds may be null, which counts as outside.
 */
private boolean hasLeftTheTipBuilding(Point p) {
    if (lastPopup.getTipVisibleBounds() != null && lastPopup.getTipVisibleBounds().contains(p)) { return true; }
    return false;
}


/**
 * True when the platform menu shortcut modifier (Ctrl, or Command on macOS) is missing from the
 * event's modifiers.
 */
private boolean commandKeyReleased(InputEvent ie) {
    if ((ie.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == 0) { return true; }
    return false;
}


@Override
public void keyReleased(KeyEvent e) {
    if (commandKeyReleased(e)) {
        if (isInTip) {
            return;
        }
        // The event is consumed only when a popup was actually closed.
        boolean r = killPopup();
        if (r) {
            e.consume();
        }
    }
}
}
