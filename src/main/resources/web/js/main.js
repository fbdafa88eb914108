// AlteLor web site: ask before removing a punishment from the admin panel.
document.querySelectorAll('form[action$="/remove"]').forEach(function (form) {
  form.addEventListener('submit', function (event) {
    if (!window.confirm('Remove this punishment?')) event.preventDefault();
  });
});
