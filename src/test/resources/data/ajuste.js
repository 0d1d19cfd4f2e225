// sube la edad de Eva y abre su cuenta
db.runCommand({
  "update": "CLIENTE",
  "updates": [{"q": {"nombre": "Eva"}, "u": {"$set": {"edad": 26}}}]
})
db.runCommand({"insert": "CUENTA", "documents": [{"numero": "C-1"}]})
--rollback
db.runCommand({"update": "CLIENTE", "updates": [{"q": {"nombre": "Eva"}, "u": {"$set": {"edad": 25}}}]})
db.runCommand({"delete": "CUENTA", "deletes": [{"q": {"numero": "C-1"}, "limit": 0}]})
