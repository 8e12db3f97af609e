/*
 * Shows project directories in a Swing tree and hands chosen files to an injected consumer. bindTo
 * must run first: it installs rendering and listeners, then reloads the roots saved in
 * configuration. Each root becomes a child of a hidden root node and is walked on a background
 * executor into sorted subtree nodes plus a flat list of accepted files. addNodes then attaches
 * the subtree, records the root in the saved paths and stores the file list in mapNodes.
 * outstandingCalls counts unfinished walks. Quick-open reads mapNodes at once when that count is
 * zero, and otherwise queues a callback for the walk that finishes last.
 */
package com.torvirix.filerunner.view.project;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.executors.BackgroundExecutor;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.editors.ALookupEditor;
import com.siggemannen.core.Tuple;
import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.io.file.SimplePathVisitor;
import org.jdesktop.swingx.JXTree;

/**
 * Handles interaction with JTree of project component.
 *
 */
@Singleton
public class ProjectTreeHandler {
	private static final ImageIcon FOLDER_ICON = IconUtils.getSmallIcon("folder.png");
	private static final ImageIcon SMALL_ICON = IconUtils.getSmallIcon("text.png");
	/**
	 * Keyed by top-level root node, holding every accepted file found under that root; this is the
	 * only source of quick-open entries.
	 */
	private Map<DefaultMutableTreeNode, List<File>> mapNodes = new ConcurrentHashMap<>();

	private Action add = ActionUtils.createAction("Add", "plus.png", true, this::add);
	private Action remove = ActionUtils.createAction("Remove", "delete_trash.png", true, this::remove);
	private Action quickOpener = ActionUtils.createAction("Open quickly", this::quickOpen);
	private Action filter = ActionUtils.createAction("Filter...", "filter.png", true, this::filter);
	private Action expand = ActionUtils.createAction("Expand/collapse", "expand.png", true, this::expandCollapse);
	private JXTree tree;
    /**
     * Invisible root whose children are the project roots; the renderer compares a node's parent
     * with it.
     */
    private DefaultMutableTreeNode dn;

	private BackgroundExecutor be;

	private JFrame mainFrame;
	/**
	 * Walks queued but not yet finished in addNodes; read and decremented together with callbacks
	 * while holding the lock on this handler.
	 */
	private AtomicInteger outstandingCalls = new AtomicInteger(0);
    /**
     * Only the most recently added callback is run, after which the whole list is cleared.
     */
    List<Runnable> callbacks = new ArrayList<>();

	private Consumer<File> fileConsumer;
	final static String CONFIG_PROJECT_TREE_PATHS = "viewConfig.ProjectTreeHandler.projectPaths";
    /**
     * Root directories written to configuration, in the order their walks completed.
     */
    private List<File> paths = new ArrayList<>();
    private IProjectFilter projectFilter;

    @Inject
	public ProjectTreeHandler(Consumer<File> fileConsumer) {
		this.fileConsumer = fileConsumer;
		this.dn = new DefaultMutableTreeNode();
		this.be = BackgroundExecutor.EXECUTOR;
	}

	public void bindTo(JXTree tree, JFrame mainFrame) {
		this.tree = tree;
		this.mainFrame = mainFrame;
		this.tree.setRootVisible(false);
		this.tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

				if (value instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
					Object obj = node.getUserObject();
					if (obj instanceof File) {
						File f = (File) obj;
						// Top-level directories keep the default text, which is the File's path
						// string, while every other node shows only its name.
						if (!f.isDirectory() || node.getParent() != dn) {
							setText(f.getName());
						}
						if (!f.isDirectory()) {
							setIcon(SMALL_ICON);
						} else {
							setIcon(FOLDER_ICON);
						}
					}
				}
				return this;
			}
		});
		this.tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.isConsumed())
					return;
				// Enter and a double left-click, handled below, both open the selected files.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					runSelectedItems();
					e.consume();
				}
			}
		});
		this.tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.isConsumed())
					return;
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					runSelectedItems();
					e.consume();
				}
			}
		});
		DefaultTreeModel df = new DefaultTreeModel(this.dn);
		this.tree.setModel(df);

		// Expand/collapse is enabled only when exactly one node is selected.
		this.tree.addTreeSelectionListener(tl -> expand.setEnabled(this.tree.getSelectionCount() == 1));
		expand.setEnabled(false);
		List<String> initialPaths = ConfigHandler.getConfig().getListValues(CONFIG_PROJECT_TREE_PATHS);
		projectFilter = loadFilter();
		// A path that fails to become a File is mapped to null and dropped, so one bad entry does
		// not stop the rest from loading.
		addFilesToTree(initialPaths.stream().map(path -> {
			try {
				File f = new File(path);
				return f;
			} catch (Exception ex) {
				return null;
			}
		}).filter(Objects::nonNull).collect(Collectors.toList()));
	}

	private void runSelectedItems() {
		// getSelectionPaths returns null when nothing is selected.
		if (tree.getSelectionPaths() == null) {
			return;
		}
		for (TreePath tp : tree.getSelectionPaths()) {
			Object obj = ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
			// Only regular files reach the consumer; selected directories are ignored.
			if (obj instanceof File && ((File) obj).isFile()) {
				fileConsumer.accept((File) obj);
			}
		}
		// Focus is requested after pending events run, returning keyboard focus to the tree.
		SwingUtilities.invokeLater(() -> {
			tree.requestFocusInWindow();
		});
	}

	private IProjectFilter loadFilter() {
        return new DefaultProjectFilter();
	}

    public void filter() {
    }

    public void expandCollapse() {
		// Toggles each selected directory between expanded and collapsed; file nodes are left
		// alone.
		for (TreePath tp : tree.getSelectionPaths()) {
			Object obj = ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
			if (obj instanceof File && ((File) obj).isDirectory()) {
				if (tree.isCollapsed(tp)) {
					tree.expandPath(tp);
				} else {
					tree.collapsePath(tp);
				}
			}
		}
	}

	public void add() {
		List<File> f = FileUtils.openDirs(this.mainFrame);
		addFilesToTree(f);
	}

	private void addFilesToTree(List<File> f) {
		if (f == null) {
			return;
		}
		// One token is shared by all walks in this batch; each walk checks it rather than the
		// token the executor passes in.
		BackgroundExecutor.CancellationToken token = new BackgroundExecutor.CancellationToken();
        for (File file : f) {
            DefaultMutableTreeNode nd = new DefaultMutableTreeNode(file);
            // The root node is added to dn directly, without a model event, so it shows only once
            // addNodes reloads the model.
            this.dn.add(nd);
            // Incremented before queuing, so the count also covers walks not yet started.
            outstandingCalls.incrementAndGet();
            be.execute(cancellationToken -> {
                return traverseDirInOrder(file, token);
            }, res -> addNodes(nd, res));
        }
	}

	/**
	 * Depth-first walk keeping one Node per open directory on a stack. For root/src/A.java and
	 * root/B.sql: root and src are pushed, A.java goes to src, src is popped and built with A.java
	 * as its child and handed to root's dirs, B.sql goes to root, then root is popped with an
	 * empty stack, so src and B.sql land in children. The result holds those children plus every
	 * accepted file.
	 */
	public Tuple<List<DefaultMutableTreeNode>, List<File>> traverseDirInOrder(File f,
			BackgroundExecutor.CancellationToken token) {
		Stack<Node> currentNode = new Stack<>();
		List<File> allFiles = new ArrayList<>();
        List<DefaultMutableTreeNode> children = new ArrayList<>();
		try {
			Files.walkFileTree(f.toPath(), new SimplePathVisitor() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					if (token.isCancelled()) {
						return FileVisitResult.TERMINATE;
					}
					File filedir = dir.toFile();
					// The root itself is filtered too, so a root named like "build" yields empty
					// results. A skipped directory is never pushed, and walkFileTree does not
					// post-visit it, so the stack stays balanced.
					if (!projectFilter.filter(new Item(filedir))) {
						return FileVisitResult.SKIP_SUBTREE;
					}
					Node n = new Node(filedir);
					currentNode.push(n);

					return super.preVisitDirectory(dir, attrs);
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					if (token.isCancelled()) {
						return FileVisitResult.TERMINATE;
					}
					Node dirNode = currentNode.pop();
					// buildAll is true only for the walk root. Its sorted entries go into its
					// children list rather than its own node, because addNodes attaches them to
					// the node already placed in the tree.
					DefaultMutableTreeNode n = dirNode.build(currentNode.size() == 0);
					if (currentNode.size() > 0) {
						currentNode.peek().addDir(n);
					} else {
						children.addAll(dirNode.children);
					}
					return super.postVisitDirectory(dir, exc);
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					if (token.isCancelled()) {
						return FileVisitResult.TERMINATE;
					}
					File file2 = file.toFile();
                    if (!projectFilter.filter(new Item(file2))) {
                        // A rejected file is left out of both the tree and the flat list.
                        return FileVisitResult.CONTINUE;
                    }

					allFiles.add(file2);
					// Each file is added to the innermost open directory.
					currentNode.peek().addFile(file2);
					return super.visitFile(file, attrs);
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					if (token.isCancelled()) {
						return FileVisitResult.TERMINATE;
					}
					// An unreadable entry is logged and skipped, so the walk carries on.
					exc.printStackTrace();
					return FileVisitResult.CONTINUE;
				}

			});
		} catch (final Exception ex) {
			// Any other failure returns whatever was collected before it.
			ex.printStackTrace();
		}

		return Tuple.of(children, allFiles);

	}

	private void addNodes(DefaultMutableTreeNode node, Tuple<List<DefaultMutableTreeNode>, List<File>> subnodes) {
		// Every finished walk whose root is still in the tree appends it to the saved paths. Adding
		// the same directory twice therefore stores it twice.
		boolean stillPresent = node.getParent() != null;
		// A root removed before its walk finished gets no saved path and no mapNodes entry, though
		// the subtree is still attached to the detached node.
		if (stillPresent) {
			paths.add((File) node.getUserObject());
			saveConfig();
		}
        for (DefaultMutableTreeNode sub : subnodes.first()) {
            node.add(sub);
        }
		if (stillPresent) {
			mapNodes.put(node, subnodes.second());
		}
		// The decrement happens under the same lock quick-open uses to check the count, so a
		// callback cannot be queued after the count reached zero and then be left unrun. The count
		// drops even for removed roots.
		synchronized (this) {
			if (outstandingCalls.decrementAndGet() == 0 && callbacks.size() > 0) {
				try {
					// Exceptions from the callback are swallowed, and the list is cleared either
					// way.
					callbacks.get(callbacks.size() - 1).run();
				} catch (Exception e) {
				} finally {
					callbacks.clear();
				}
			}
		}
		// The whole model is reloaded, which also makes roots added directly to dn visible; the
		// finished root is then expanded.
		getModel().reload();
		tree.expandPath(new TreePath(node.getPath()));
	}

	private void saveConfig() {
		// Writes the absolute paths of every saved root, replacing the stored list.
		ConfigHandler.getConfig().setConfigStringValues(CONFIG_PROJECT_TREE_PATHS,
				paths.stream().map(p -> p.getAbsolutePath()).collect(Collectors.toList()));
	}

	/**
	 * Removes every selected node, nested ones included. Only roots have entries in mapNodes and
	 * paths, so removing a nested node changes only the tree. List.remove drops one occurrence, so
	 * a root added twice leaves its other saved copy.
	 */
	public void remove() {
		if (tree.getSelectionPaths() == null) {
			return;
		}
		for (TreePath tp : tree.getSelectionPaths()) {
			DefaultMutableTreeNode lastPathComponent = ((DefaultMutableTreeNode) tp.getLastPathComponent());
			getModel().removeNodeFromParent(lastPathComponent);
			if (mapNodes.containsKey(lastPathComponent)) {
				mapNodes.remove(lastPathComponent);
			}
			if (lastPathComponent.getUserObject() instanceof File) {
				File f = (File) lastPathComponent.getUserObject();
				paths.remove(f);
				saveConfig();
			}
		}
	}

	/**
	 * Opens a lookup dialog over the collected files, and the chosen file goes to the consumer.
	 * The callback returns true when the list is delivered at once, and false when delivery waits
	 * for the last walk.
	 */
	private Object quickOpen() {
		new ProjectTreeLookup(item -> {
			Item e = (Item) item;
			if (e.fileItem != null) {
				fileConsumer.accept(e.fileItem);
			}
		}, mainFrame, "Open project file", new ALookupEditor.CallbackLookup<List<Item>>() {

			@Override
            public Boolean apply0(ThrowingConsumer<List<Item>> t) throws Throwable {
				return applyInnerToBeAbleToBreakpoint(t);
			}

            private Boolean applyInnerToBeAbleToBreakpoint(ThrowingConsumer<List<Item>> t) {
				synchronized (ProjectTreeHandler.this) {
					if (outstandingCalls.get() > 0) {
                        callbacks.add(() -> {
							t.accept(collectFiles());
						});
						return false;
					} else {
						t.accept(collectFiles());
						return true;
					}
				}
			}

			private List<Item> collectFiles() {
                // Flattens every root's file list into Items, so a directory added twice
                // contributes its files twice.
                return mapNodes.values().stream().flatMap(Collection::stream).map(file -> new Item(file)).collect(Collectors.toList());
			}

        }, true).present("");
		return null;
	}

	DefaultTreeModel getModel() {
		return (DefaultTreeModel) tree.getModel();
	}

	public Action getAddAction() {
		return add;
	}

	public Action getRemoveAction() {
		return remove;
	}

	public Action getQuickProjectOpenerAction() {
		return quickOpener;
	}

	public Action getFilterAction() {
        return filter;
    }

	public Action getExpandAction() {
		return expand;
	}

    /**
     * Lookup and filter entry wrapping one file, labelled by its absolute path; filter also
     * accepts one whose file is null.
     */
    public class Item implements ILabel {
        File fileItem;

		public Item(File f) {
            this.fileItem = f;
        }


        @Override
        public String getLabel() {
            return fileItem.getAbsolutePath();
        }
    }

    /**
     * Accumulates one directory's files and built subdirectory nodes during a walk until its
     * post-visit builds it.
     */
    class Node {
        DefaultMutableTreeNode node;
        List<File> files = new ArrayList<>();
        List<DefaultMutableTreeNode> dirs = new ArrayList<>();
        List<DefaultMutableTreeNode> children = new ArrayList<>();

        Node(File f) {
            this.node = new DefaultMutableTreeNode(f);
        }

        Node addDir(DefaultMutableTreeNode dir) {
            dirs.add(dir);
            return this;
        }

        Node addFile(File f) {
            files.add(f);
            return this;
        }

		/**
		 * Sorts case-insensitively by absolute path and places directories before files, so A.sql
		 * precedes b.java. Entries are appended on each call, so each Node is built once.
		 */
		DefaultMutableTreeNode build(boolean buildAll) {
            List<File> sortedFiles = files.stream().sorted(Comparator.comparing(f -> f.getAbsolutePath().toLowerCase()))
					.collect(Collectors.toList());
			List<DefaultMutableTreeNode> sortedDirs = dirs.stream().sorted(
					Comparator.comparing(f -> ((File) f.getUserObject()).getAbsolutePath().toLowerCase()))
					.collect(Collectors.toList());

			sortedDirs.forEach(d -> {
				if (!buildAll) {
					node.add(d);
				} else {
					children.add(d);
				}
			});
			sortedFiles.forEach(f -> {
				if (!buildAll) {
					node.add(new DefaultMutableTreeNode(f));
				} else {
					children.add(new DefaultMutableTreeNode(f));
				}
			});
			return node;
		}
	}

    /**
     * The lookup shows an empty description for every item.
     */
    private final class ProjectTreeLookup extends ALookupEditor<Item> {
		private ProjectTreeLookup(ThrowingConsumer<Item> consumerObject, JFrame mainFrame, String title,
				ALookupEditor.CallbackLookup<List<Item>> lookup, boolean modal) {
			super(consumerObject, mainFrame, title, lookup, modal);
		}

        @Override
        protected String resolveDescription(Item so) {
            return "";
        }
	}


}
