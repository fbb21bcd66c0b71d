/* Rich text editor page script: the RE object the note editors call (WebViewEditor,
   WalkViewEditor). State goes back through the re-state:// and re-command-state:// schemes. */
var RE = {};
RE.editor = null;
RE.range = null;
RE.androidVersion = 0;

RE.decode = function (s) {
    /* Java's URLEncoder writes spaces as '+' */
    return decodeURIComponent(String(s).replace(/\+/g, ' '));
};
RE.setData = function (encoded) {
    RE.editor.innerHTML = RE.decode(encoded);
    RE.bindImages();
};
RE.getHtml = function () {
    return RE.editor.innerHTML;
};
RE.setEditable = function (editable) {
    RE.editor.contentEditable = String(editable) === 'false' ? 'false' : 'true';
};
RE.setContentEditable = function (editable) {
    RE.editor.contentEditable = editable ? 'true' : 'false';
};
RE.setAndroidVersion = function (v) { RE.androidVersion = v; };
RE.setPlaceholder = function (text) { RE.editor.setAttribute('placeholder', text); };
RE.setFontSize = function (size) { RE.editor.style.fontSize = size; };
RE.setBackgroundColor = function (color) { document.body.style.backgroundColor = color; };
RE.setWidth = function (size) { RE.editor.style.minWidth = size; };
RE.setHeight = function (size) { RE.editor.style.minHeight = size; };
RE.setTextAlign = function (align) { RE.editor.style.textAlign = align; };
RE.setVerticalAlign = function (align) { RE.editor.style.verticalAlign = align; };

RE.exec = function (command, value) {
    document.execCommand(command, false, value === undefined ? null : value);
    RE.reportState();
};
RE.removeFormat = function () { RE.exec('removeFormat'); };
RE.setBold = function () { RE.exec('bold'); };
RE.setItalic = function () { RE.exec('italic'); };
RE.setSubscript = function () { RE.exec('subscript'); };
RE.setSuperscript = function () { RE.exec('superscript'); };
RE.setStrikeThrough = function () { RE.exec('strikeThrough'); };
RE.setUnderline = function () { RE.exec('underline'); };
RE.setTextColor = function (color) { RE.restorerange(); RE.exec('foreColor', color); };
RE.setTextBackgroundColor = function (color) { RE.restorerange(); RE.exec('hiliteColor', color); };
RE.setHeading = function (heading) { RE.exec('formatBlock', '<h' + heading + '>'); };
RE.setIndent = function () { RE.exec('indent'); };
RE.setOutdent = function () { RE.exec('outdent'); };
RE.setJustifyLeft = function () { RE.exec('justifyLeft'); };
RE.setJustifyCenter = function () { RE.exec('justifyCenter'); };
RE.setJustifyRight = function () { RE.exec('justifyRight'); };
RE.setBlockquote = function () { RE.exec('formatBlock', '<blockquote>'); };
RE.insertOrderEdList = function () { RE.restorerange(); RE.exec('insertOrderedList'); };
RE.insertUnOrderEdList = function () { RE.restorerange(); RE.exec('insertUnorderedList'); };
RE.insertImage = function (html) {
    RE.restorerange();
    /* the caller hands a ready piece of HTML (<p><img src=...></p>) or a bare url */
    if (String(html).indexOf('<') < 0) { html = '<img src="' + html + '">'; }
    RE.exec('insertHTML', html);
    RE.bindImages();
};
RE.insertLink = function (url, title) {
    RE.restorerange();
    RE.exec('insertHTML', '<a href="' + url + '">' + title + '</a>');
};

RE.prepareInsert = function () { RE.backuprange(); };
RE.backuprange = function () {
    var selection = window.getSelection();
    if (selection.rangeCount > 0) { RE.range = selection.getRangeAt(0).cloneRange(); }
};
RE.restorerange = function () {
    if (!RE.range) { return; }
    var selection = window.getSelection();
    selection.removeAllRanges();
    selection.addRange(RE.range);
};
RE.focus = function () {
    var range = document.createRange();
    range.selectNodeContents(RE.editor);
    range.collapse(false);
    var selection = window.getSelection();
    selection.removeAllRanges();
    selection.addRange(range);
    RE.editor.focus();
};
RE.firstFocus = function () {
    RE.editor.focus();
};
RE.blurFocus = function () { RE.editor.blur(); };

RE.commandState = function () {
    var names = ['bold', 'italic', 'strikeThrough', 'underline', 'justifyLeft', 'justifyCenter',
        'justifyRight', 'insertOrderedList', 'insertUnorderedList'];
    var state = {};
    for (var i = 0; i < names.length; i++) {
        try { state[names[i]] = document.queryCommandState(names[i]); } catch (e) { state[names[i]] = false; }
    }
    return state;
};
RE.reportState = function () {
    var state = RE.commandState();
    var on = [];
    for (var key in state) { if (state[key]) { on.push(key); } }
    window.location.href = 're-state://' + encodeURIComponent(on.join(','));
    window.location.href = 're-command-state://' + JSON.stringify(state);
};
RE.bindImages = function () {
    var images = RE.editor.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        images[i].onclick = function () {
            if (window.NoteJs) { NoteJs.onImgClick(this.getAttribute('src')); }
        };
    }
};

function removeLoading() {
    var loading = document.getElementById('loading');
    if (loading) { loading.parentNode.removeChild(loading); }
}
function changeSkin(name) {
    document.body.className = 'skin-' + name;
}

window.addEventListener('load', function () {
    RE.editor = document.getElementById('editor');
    RE.editor.addEventListener('keyup', function () { RE.backuprange(); RE.reportState(); });
    RE.editor.addEventListener('click', function () { RE.backuprange(); RE.reportState(); });
    RE.editor.addEventListener('focus', function () {
        if (window.NoteJs) { NoteJs.onFocus('editor'); }
    });
    RE.editor.addEventListener('input', function () { window.location.href = 're-callback://'; });
});
