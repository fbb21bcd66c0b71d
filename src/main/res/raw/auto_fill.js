/* Autofill page script, run through the "mxautofill" bridge (JsAutoFill). Defines
   mx_login_hook(), mx_form_fill(user, pwd) and initAutoComplete(json); a submitted login form
   is handed to mxautofill.catchform(json) as {documentURI, baseURI, title, inputs:[{id, name,
   type, value}]}. Block comments only: the code runs as a javascript: URL. */
(function () {
    function re(source) {
        try { return new RegExp(source, 'i'); } catch (e) { return null; }
    }
    function test(r, s) { return r !== null && !!s && r.test(s); }
    function isField(el) {
        var t = (el.type || 'text').toLowerCase();
        return t === 'text' || t === 'email' || t === 'tel' || t === 'password' || t === 'number';
    }
    function passwordOf(form) {
        var els = form.elements || [];
        for (var i = 0; i < els.length; i++) {
            if ((els[i].type || '').toLowerCase() === 'password') { return els[i]; }
        }
        return null;
    }
    function userOf(form, pwd) {
        var els = form.elements || [];
        var userRe = re(window.mxautofill ? mxautofill.getUsernameSignatureCodes() : 'user|.*name|.*email|.*phone');
        var last = null;
        for (var i = 0; i < els.length && els[i] !== pwd; i++) {
            var el = els[i];
            var t = (el.type || 'text').toLowerCase();
            if (t !== 'text' && t !== 'email' && t !== 'tel' && t !== 'number') { continue; }
            if (test(userRe, el.name) || test(userRe, el.id)) { return el; }
            last = el;
        }
        return last;
    }
    function loginForms() {
        var out = [];
        for (var i = 0; i < document.forms.length; i++) {
            if (passwordOf(document.forms[i]) !== null) { out.push(document.forms[i]); }
        }
        return out;
    }
    function setValue(el, value) {
        if (!el) { return; }
        el.value = value;
        var ev = document.createEvent('HTMLEvents');
        ev.initEvent('input', true, true);
        el.dispatchEvent(ev);
        ev = document.createEvent('HTMLEvents');
        ev.initEvent('change', true, true);
        el.dispatchEvent(ev);
    }
    function catchForm(form) {
        var pwd = passwordOf(form);
        if (!pwd || !pwd.value) { return; }
        var user = userOf(form, pwd);
        var inputs = [];
        var els = form.elements || [];
        for (var i = 0; i < els.length; i++) {
            var el = els[i];
            if (!isField(el)) { continue; }
            var id = el.id || '';
            var name = el.name || '';
            /* the user field is sent under "username" so the manager's name rule finds it */
            if (el === user && !/name|email|tel/i.test(id + name)) { name = 'username'; }
            if (el === pwd && !/passw.*d/i.test(id + name)) { name = 'password'; }
            inputs.push({ id: id, name: name, type: el.type || 'text', value: el.value || '' });
        }
        var info = {
            documentURI: document.documentURI || location.href,
            baseURI: document.baseURI || location.href,
            title: document.title || location.hostname,
            inputs: inputs
        };
        mxautofill.catchform(JSON.stringify(info));
    }
    window.mx_login_hook = function () {
        if (!window.mxautofill || !mxautofill.enableAutoFill()) { return; }
        var buttonRe = re(mxautofill.getLoginButtonSignatureCodes());
        var forms = loginForms();
        for (var i = 0; i < forms.length; i++) {
            var form = forms[i];
            if (form.__mxHooked) { continue; }
            form.__mxHooked = true;
            form.addEventListener('submit', (function (f) {
                return function () { catchForm(f); };
            })(form), true);
            var els = form.querySelectorAll('button, input[type=submit], input[type=button], a');
            for (var j = 0; j < els.length; j++) {
                var b = els[j];
                var label = (b.innerText || b.value || '') + ' ' + (b.id || '') + ' ' + (b.name || '');
                if ((b.type || '').toLowerCase() === 'submit' || test(buttonRe, label)) {
                    b.addEventListener('click', (function (f) {
                        return function () { catchForm(f); };
                    })(form), true);
                }
            }
        }
    };
    window.mx_form_fill = function (user, pwd) {
        var forms = loginForms();
        for (var i = 0; i < forms.length; i++) {
            var p = passwordOf(forms[i]);
            var u = userOf(forms[i], p);
            if (u && user) { setValue(u, user); }
            if (p && pwd) { setValue(p, pwd); }
        }
    };
    window.initAutoComplete = function (json) {
        var list;
        try { list = JSON.parse(json); } catch (e) { return; }
        if (!list || !list.length) { return; }
        var forms = loginForms();
        for (var i = 0; i < forms.length; i++) {
            var p = passwordOf(forms[i]);
            var u = userOf(forms[i], p);
            if (!u) { continue; }
            u.addEventListener('change', (function (pwdEl, userEl) {
                return function () {
                    for (var k = 0; k < list.length; k++) {
                        if (list[k].userName === userEl.value) { setValue(pwdEl, list[k].password); }
                    }
                };
            })(p, u), false);
        }
    };
})();
